/*
 * Builds semicolon-separated log entries for actions on class mappings, flows, reports, class
 * reports and authenticators, and appends them to files chosen by JHeatLogUtils. Settings come
 * either from an XML log element (options, level, path, divisions, session-param children) or
 * straight from constructor arguments. The five sectional log methods drop any action whose level
 * is above logLevel. Each entry is a prefix from getLogStringBuilder, then the class, the message
 * with its placeholders filled in, optional exception columns and an optional table of inputs or
 * changes, before writeLog prints it. When a file cannot be resolved or opened, logError prints to
 * stderr and keeps the entry in a static buffer shared by all instances.
 */
package br.com.lantatra.jheat.xml.log;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.authenticator.SessionProperty;
import br.com.lantatra.jheat.xml.classreport.ClassReport;
import br.com.lantatra.jheat.xml.display.DisplayProperty;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.Sectional;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.report.Report;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.SessionParam;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * One instance holds one set of log settings; only bufferedLogText is shared across instances.
 */
public class JHeatLog {

	/**
	 * An action is written by the sectional log methods only when action.getLogLevel() <=
	 * logLevel; the XML constructor reads 0 when the level attribute is absent.
	 */
	private int logLevel;
	/**
	 * Base location handed to JHeatLogUtils.getLogFile; an empty string when the XML attribute is
	 * missing.
	 */
	private String path;
	/**
	 * Taken from the file-division attribute through JHeatLogUtils.getDivision, which also
	 * receives null when the attribute is absent; the message-only log passes null instead of this
	 * value.
	 */
	private JHeatLogDivisionEnum fileDivision;
	/**
	 * Stays null when the folder-division attribute is missing; otherwise holds one entry per
	 * comma-separated value, in attribute order.
	 */
	private List<JHeatLogDivisionEnum> folderDivisions;
	/**
	 * showDate, showTime, showExceptions, showExceptionsMessages and showSessionParams start true
	 * in the XML constructor and are turned off by the matching "hide..." option; the other flags
	 * start false and are turned on by their option.
	 */
	private boolean showDate;
	private boolean showTime;
	private boolean showInput;
	private boolean showInputHeader;
	private boolean showDiffOnUpdate;
	private boolean showExceptions;
	private boolean showExceptionsMessages;
	private boolean showSessionParams;
	private boolean plainTextTables;
	private boolean showExtraNavigation;
	/**
	 * Passed to JHeatLogUtils.getWriter on every write.
	 */
	private boolean alwaysReopenFiles;
	/**
	 * When set, each sectional log and logTest also print the target file, action and generator to
	 * standard output.
	 */
	private boolean debugLog;

	/**
	 * Null when the element has no session-param children, so getLogStringBuilder then adds no
	 * session columns.
	 */
	private List<SessionParam> sessionParams;
	/**
	 * Appended to only by logError, and only while holding the list's own lock, because instances
	 * may run on different threads.
	 */
	private static List<StringBuilder> bufferedLogText = new ArrayList<StringBuilder>();

	/**
	 * The unchecked suppression covers dom4j's raw List from elements(). Any exception, including
	 * the JHeatException from checkSessionParams, is caught and sent to logError. If that happens
	 * before the options are parsed, every flag stays false and logLevel stays 0.
	 */
	@SuppressWarnings("unchecked")
	public JHeatLog(Element logElement, JHeatConfiguration configuration) {
		try {
			List<Element> spElements = logElement.elements("session-param");
			// Incremented per child, so each SessionParam records its position in declaration
			// order.
			int order = 0;
			if(spElements != null && !spElements.isEmpty()) {
				sessionParams = new ArrayList<SessionParam>();

				for(Element e : spElements) {
					sessionParams.add(new SessionParam(e, "sessionScope.", order++));
				}

			}

			// Runs after sessionParams is built and before any option is read, so an unknown
			// session-param name aborts the rest of the setup.
			checkSessionParams(configuration);

			String tempOptions = logElement.attributeValue("options", "");
			// Lowercases, then splits on commas with any surrounding whitespace, so "HideDate ,
			// showInput" gives [hidedate, showinput]. An empty attribute yields [""], which
			// matches no option.
			List<String> options = Arrays.asList(tempOptions.toLowerCase().split("\\s*,\\s*"));
			
			// A non-numeric level makes Integer.valueOf throw NumberFormatException, which the
			// catch below hands to logError.
			logLevel = Integer.valueOf(logElement.attributeValue("level", "0"));
			path = logElement.attributeValue("path", "");
			showDate = !options.contains("hidedate");
			showTime = !options.contains("hidetime");
			showInput = options.contains("showinput");
			showInputHeader = options.contains("showinputheader");
			showDiffOnUpdate = options.contains("showdiffonupdate");
			showExceptions = !options.contains("hideexceptions");
			showExceptionsMessages = !options.contains("hideexceptionsmessages");
			showSessionParams = !options.contains("hidesessionparams");
			plainTextTables = options.contains("plaintexttables");
			showExtraNavigation = options.contains("showextranavigation");
			alwaysReopenFiles = options.contains("alwaysreopen");
			debugLog = options.contains("debuglog");
			String tempFolderDivision = logElement.attributeValue("folder-division");
			if(tempFolderDivision != null) {
				folderDivisions = new ArrayList<JHeatLogDivisionEnum>();
				String[] folderDivArray = tempFolderDivision.split("\\s*,\\s*");
				for(String s : folderDivArray) {
					folderDivisions.add(JHeatLogUtils.getDivision(s));
				}
			}
			// Unlike folder-division, this value is passed to getDivision even when it is null.
			String tempFileDevision = logElement.attributeValue("file-division");
			fileDivision = JHeatLogUtils.getDivision(tempFileDevision);
			
			// The start line records the hide flags as resolved, so a reader can see which columns
			// later entries carry.
			StringBuilder sb = new StringBuilder();
			sb.append("Log Started - [hideDate: ").append(!showDate)
				.append(", hideTime: ").append(!showTime)
				.append(", showInput: ").append(showInput)
				.append(", showInputHeader: ").append(showInputHeader)
				.append(", showDiffOnUpdate: ").append(showDiffOnUpdate)
				.append(", hideExceptions: ").append(!showExceptions)
				.append(", hideExceptionsMessages: ").append(!showExceptionsMessages)
				.append(", hideSessionParams: ").append(!showSessionParams)
				.append(']');
			
			// Written through the message-only log, which has no level check, so the start line is
			// written at any logLevel; a null request means no session columns.
			log(JHeatLogActionEnum.LOG_START, sb.toString(), null, null);
		}catch(Exception e) {
			logError(e, null);
		}
	}

	/**
	 * This constructor leaves sessionParams null and showSessionParams, debugLog and
	 * alwaysReopenFiles false, so its entries never carry session columns.
	 */
	public JHeatLog(String optionsStr, int logLevel, String path, boolean showDate, boolean showTime, boolean showInput,
			boolean showInputHeader, boolean showDiffOnUpdate, boolean showExceptions, boolean showExceptionsMessages, 
			List<JHeatLogDivisionEnum> folderDivision, JHeatLogDivisionEnum fileDivision) {

		try {

			this.logLevel = logLevel;
			this.path = path;
			this.showDate = showDate;
			this.showTime = showTime;
			this.showInput = showInput;
			this.showInputHeader = showInputHeader;
			this.showDiffOnUpdate = showDiffOnUpdate;
			this.showExceptions = showExceptions;
			this.showExceptionsMessages = showExceptionsMessages;
			this.folderDivisions = folderDivision;
			this.fileDivision = fileDivision;
		}catch(Exception e) {
			logError(e, null);
		}
	}

	/**
	 * Collects every configured session param whose name the authenticator does not know, then
	 * throws one JHeatException naming them all, each followed by ", ". For params "user" and
	 * "role" with only "user" known, the message reads "Session-params: role, especified...".
	 * Nothing is checked when either the authenticator or sessionParams is null.
	 */
	private void checkSessionParams(JHeatConfiguration configuration) {
		Authenticator authenticator = configuration.getAuthenticator();

		List<SessionParam> notFoundSessionParams = new ArrayList<SessionParam>();

		if(authenticator != null && sessionParams != null) {
			for(SessionParam sessionParam : sessionParams) {
				SessionProperty sp = authenticator.getSessionProperty(sessionParam.getName());

				if(sp == null) {
					notFoundSessionParams.add(sessionParam);
				}
			}
		
			if(!notFoundSessionParams.isEmpty()) {
				String notFoundSessionParamsString = "";
				for(SessionParam sp : notFoundSessionParams) {
					notFoundSessionParamsString += sp.getName();
					notFoundSessionParamsString += ", ";
				}
				throw new JHeatException("Session-params: " + notFoundSessionParamsString + "especified for logging, were not found in Authenticator.");
			}
		}
	}
	/**
	 * Builds the shared prefix "[date;][time;]action" followed by session columns. A param with no
	 * properties adds its session attribute as-is, printing "null" when absent. A param with
	 * properties adds one reflected field per property, but only when the attribute exists, so the
	 * number of columns depends on the session's contents.
	 */
	private StringBuilder getLogStringBuilder(JHeatLogActionEnum action, HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		if(showDate) {
			// Date and time come from two separate new Date() calls, so an entry written just at
			// midnight can pair one day's date with the next day's time.
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			sb.append(formatter.format(new Date()));
			sb.append(';');
		}
		if(showTime) {
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
			sb.append(formatter.format(new Date()));
			sb.append(';');
		}
		sb.append(action.getLogString());

		if(request != null && showSessionParams && sessionParams != null) {
			for(SessionParam sessionParam : sessionParams) {
				Object sessionAttr = request.getSession().getAttribute(sessionParam.getName());

				if(sessionParam.getProperties().isEmpty()) {
					sb.append(';');
					sb.append(sessionAttr);
				}
				for(DisplayProperty prop : sessionParam.getProperties()) {
					if(sessionAttr != null) {
						sb.append(';');
						Object attr = ReflectionHelper.getField(sessionAttr, prop.getName());
						sb.append(attr);
					}
				}				
			}
		}
		return sb;
	}

	/**
	 * Same prefix as the request-only variant, with ";" and the sectional's name inserted after
	 * the action code.
	 */
	private StringBuilder getLogStringBuilder(JHeatLogActionEnum action, HttpServletRequest request, Sectional sectional) {
		StringBuilder sb = new StringBuilder();
		if(showDate) {
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			sb.append(formatter.format(new Date()));
			sb.append(';');
		}
		if(showTime) {
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
			sb.append(formatter.format(new Date()));
			sb.append(';');
		}
		sb.append(action.getLogString());
		sb.append(';');
		sb.append(sectional.getName());

		if(request != null && showSessionParams && sessionParams != null) {
			for(SessionParam sessionParam : sessionParams) {
				Object sessionAttr = request.getSession().getAttribute(sessionParam.getName());

				if(sessionParam.getProperties().isEmpty()) {
					sb.append(';');
					sb.append(sessionAttr);
				}
				for(DisplayProperty prop : sessionParam.getProperties()) {
					if(sessionAttr != null) {
						sb.append(';');
						Object attrValue = ReflectionHelper.getField(sessionAttr, prop.getName());
						sb.append(attrValue);
					}
				}				
			}
		}
		return sb;
	}

	/**
	 * Variant used by logTest: the session values arrive as ready strings and are appended
	 * whenever the list is non-null, without checking showSessionParams or any request.
	 */
	private StringBuilder getLogStringBuilder(JHeatLogActionEnum action, List<String> sessionParams, String sectional) {
		StringBuilder sb = new StringBuilder();
		if(showDate) {
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			sb.append(formatter.format(new Date()));
			sb.append(';');
		}
		if(showTime) {
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
			sb.append(formatter.format(new Date()));
			sb.append(';');
		}
		sb.append(action.getLogString());
		sb.append(';');
		sb.append(sectional);
		
		if(sessionParams != null) {
			for(String s : sessionParams) {
				sb.append(';');
				sb.append(s);
			}
		}
		
		return sb;
	}
	
	/**
	 * Variant for authenticators: inserts the simple name of the authenticator's runtime class
	 * after the action code, then the same session columns as the other request-based prefixes.
	 */
	private StringBuilder getLogStringBuilder(JHeatLogActionEnum action, HttpServletRequest request, Authenticator authenticator) {
		StringBuilder sb = new StringBuilder();
		if(showDate) {
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			sb.append(formatter.format(new Date()));
			sb.append(';');
		}
		if(showTime) {
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
			sb.append(formatter.format(new Date()));
			sb.append(';');
		}
		sb.append(action.getLogString());
		sb.append(';');
		sb.append(authenticator.getClass().getSimpleName());

		if(request != null && showSessionParams && sessionParams != null) {
			for(SessionParam sessionParam : sessionParams) {
				Object sessionAttr = request.getSession().getAttribute(sessionParam.getName());

				if(sessionParam.getProperties().isEmpty()) {
					sb.append(';');
					sb.append(sessionAttr);
				}
				for(DisplayProperty prop : sessionParam.getProperties()) {
					if(sessionAttr != null) {
						sb.append(';');
						Object attrValue = ReflectionHelper.getField(sessionAttr, prop.getName());
						sb.append(attrValue);
					}
				}				
			}
		}
		return sb;
	}
	
	/**
	 * Keeps a non-null entry in the shared buffer, then prints the entry, or "null" when none was
	 * given, a timestamped error line and the full stack trace to stderr.
	 */
	public void logError(Exception e, StringBuilder bufferedLogMessage) {
		if(bufferedLogMessage != null) {
			synchronized(bufferedLogText) {
				bufferedLogText.add(bufferedLogMessage);
			}
		}

		System.err.println(bufferedLogMessage);
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		System.err.println(formatter.format(new Date()) + " [JHEAT] ERROR -> " + e.getClass().getName() + ": " + e.getLocalizedMessage());
		System.err.println("Stacktrace:");
		e.printStackTrace(System.err);
	}

	/**
	 * Generic entry with no level check and no sectional column. Unlike the sectional methods, it
	 * always appends the exception class and message, whatever showExceptions and
	 * showExceptionsMessages say.
	 */
	public void log(final JHeatLogActionEnum action, final String message, final Throwable exception,HttpServletRequest request) {

		StringBuilder sb = getLogStringBuilder(action, request);

		sb.append(';');
		// %exceptionCause must be replaced before %exception: "%exception" is a prefix of
		// "%exceptionCause", so the reverse order would turn "%exceptionCause" into the class name
		// followed by "Cause".
		sb.append(message.replaceAll("%exceptionCause", exception==null?"":exception.getLocalizedMessage())
				.replaceAll("%exception", exception==null?"":exception.getClass().getName()));

		if(exception != null) {
			sb.append(';');
			sb.append(exception.getClass().getName());
			sb.append(';');
			sb.append(exception.getLocalizedMessage());

		}
		sb.append(JHeatLogUtils.lineSeparator);

		try {
			// The casts pick the getLogFile overload for a ClassMapping; no file division and no
			// mapping are passed, so only the path, the folder divisions, the request and the
			// session params can shape the name.
			String logFileName = JHeatLogUtils.getLogFile(path, (JHeatLogDivisionEnum) null, folderDivisions, (ClassMapping) null, request, sessionParams);
			writeLog(logFileName, sb);
		}catch (IOException e) {
			logError(e, sb);
		}
	}
	/**
	 * Método utilizado para logs de classes não mapeadas, geralmente utilizadas no teste de aplicação.
	 */
	public synchronized void logTest(final JHeatLogActionEnum action, final String object, final String message,
			final Throwable exception, Map<String, Map<String, String>> propertyChanges, List<String> sessionParams) throws Exception{

		// The object string doubles as the sectional column, and the given session strings fill
		// the session columns.
		StringBuilder sb = getLogStringBuilder(action, sessionParams, object);
		sb.append(';');
		// Because object is a String, this column reads java.lang.String, and %className and
		// %class below become "String" and "java.lang.String".
		sb.append(object.getClass().getName());

		sb.append(';');
		// %className is replaced before %class because "%class" is its prefix; %name becomes the
		// object string itself.
		sb.append(message.replaceAll("%className", object.getClass().getSimpleName())
				.replaceAll("%class", object.getClass().getName())
				.replaceAll("%name", object)
				.replaceAll("%exceptionCause", exception==null?"":exception.getLocalizedMessage())
				.replaceAll("%exception", exception==null?"":exception.getClass().getName()));

		if(exception != null) {
			if(showExceptions) {
				sb.append(';');
				sb.append(exception.getClass().getName());
			}

			if(showExceptionsMessages) {
				sb.append(';');
				sb.append(exception.getLocalizedMessage());
			}
		}

		sb.append(JHeatLogUtils.lineSeparator);

		// Uses the String-keyed table variant, whose header is built without an action or
		// sectional name.
		if(propertyChanges != null && !propertyChanges.isEmpty()) {
			buildPropertyChangesTable(propertyChanges, sb, true);
		}

		try {
			// Only the path is used here; folder and file divisions, request and session params
			// play no part in choosing the file.
			String logFileName = JHeatLogUtils.getLogFile(path);
			if(debugLog) {
				System.out.println("Log File: " + logFileName);
				System.out.println("Log Action: " + action.getLogString() + " (" + action.getDescription() + ")");
				System.out.println("Log Generator: " + object);
			}
			writeLog(logFileName, sb);
		} catch (IOException e) {
			logError(e, sb);
		}catch(Exception e){
			throw e;
		}
	}
	/**
	 * Método a ser usado para logs de operação com ClassMapping
	 */
	public synchronized void log(final JHeatLogActionEnum action, final ClassMapping classMapping, final String message, 
			final Throwable exception, Map<AbstractType, Map<Object, Object>> propertyChanges, HttpServletRequest request) {

		// Level filter: with logLevel 1, an action of level 2 is dropped entirely, with no file
		// access and no debug output.
		if(action.getLogLevel() <= logLevel) {
			StringBuilder sb = getLogStringBuilder(action, request, classMapping);

			sb.append(';');
			// Class column: the fully qualified name of the mapped class.
			sb.append(classMapping.getKlass().getName());

			sb.append(';');
			// Same placeholder order as elsewhere; %name becomes the mapping's configured name,
			// not its class name.
			sb.append(message.replaceAll("%className", classMapping.getKlass().getSimpleName())
					.replaceAll("%class", classMapping.getKlass().getName())
					.replaceAll("%name", classMapping.getName())
					.replaceAll("%exceptionCause", exception==null?"":exception.getLocalizedMessage())
					.replaceAll("%exception", exception==null?"":exception.getClass().getName()));

			// Exception columns are each optional here, so an entry may carry the class, the
			// message, both or neither.
			if(exception != null) {
				if(showExceptions) {
					sb.append(';');
					sb.append(exception.getClass().getName());
				}

				if(showExceptionsMessages) {
					sb.append(';');
					sb.append(exception.getLocalizedMessage());
				}
			}

			sb.append(JHeatLogUtils.lineSeparator);

			if(propertyChanges != null && !propertyChanges.isEmpty()) {
				// isUpdate is always true here, so showDiffOnUpdate alone decides whether
				// unchanged properties are dropped.
				buildPropertyChangesTable(action, request, classMapping, propertyChanges, sb, true);
			}

			try {

				// Only entries from this method and the other sectional methods pass fileDivision
				// and folderDivisions along with the generator.
				String logFileName = JHeatLogUtils.getLogFile(path, fileDivision, folderDivisions, classMapping, request, sessionParams);
				if(debugLog) {
					System.out.println("Log File: " + logFileName);
					System.out.println("Log Action: " + action.getLogString() + " (" + action.getDescription() + ")");
					System.out.println("Log Generator: " + classMapping.getKlass().getCanonicalName() + " (class-mapping)");
				}
				writeLog(logFileName, sb);
			} catch (IOException e) {
				logError(e, sb);
			}
		}
	}
	/**
	 * Método a ser usado para logs de operação com Flow
	 */
	public synchronized void log(final JHeatLogActionEnum action, final Flow flow, final StepMethod stepMethod, final String message, 
			final Throwable exception, Map<AbstractType, Object> propertyChanges, HttpServletRequest request) {

		// Same pipeline as the class-mapping log, but changes are shown as parameter/value rows
		// instead of old/new pairs.
		if(action.getLogLevel() <= logLevel) {
			StringBuilder sb = getLogStringBuilder(action, request, flow);

			sb.append(';');
			// The column joins flow and step, so flow "checkout" with step "pay" gives
			// "checkout.pay"; with no step it is just "checkout".
			sb.append(flow.getName() + (stepMethod!=null?"." + stepMethod.getName():""));

			sb.append(';');
			sb.append(message.replaceAll("%className", flow.getKlass().getSimpleName())
					.replaceAll("%class", flow.getKlass().getName())
					.replaceAll("%name", flow.getName())
					.replaceAll("%exceptionCause", exception==null?"":exception.getLocalizedMessage())
					.replaceAll("%exception", exception==null?"":exception.getClass().getName()));

			if(exception != null) {
				if(showExceptions) {
					sb.append(';');
					sb.append(exception.getClass().getName());
				}

				if(showExceptionsMessages) {
					sb.append(';');
					sb.append(exception.getLocalizedMessage());
				}
			}

			sb.append(JHeatLogUtils.lineSeparator);

			if(propertyChanges != null && !propertyChanges.isEmpty()) {
				// Input rows carry their own fixed-format timestamp and ignore the session params.
				buildInputTable(action, flow, propertyChanges, sb);
			}

			try {
				String logFileName = JHeatLogUtils.getLogFile(path, fileDivision, folderDivisions, flow, request, sessionParams);
				if(debugLog) {
					System.out.println("Log File: " + logFileName);
					System.out.println("Log Action: " + action.getLogString() + " (" + action.getDescription() + ")");
					System.out.println("Log Generator: " + flow.getKlass().getCanonicalName() + " (flow)");
				}
				writeLog(logFileName, sb);
			} catch (IOException e) {
				logError(e, sb);
			}
		}
	}
	/**
	 * Método a ser usado para logs de operação com Report
	 */
	public synchronized void log(final JHeatLogActionEnum action, final Report report, final Report.ReportMethod reportMethod, final String message, 
			final Throwable exception, Map<AbstractType, Object> propertyChanges, HttpServletRequest request) {

		// Report entries follow the same steps; the report method given is not written into the
		// entry.
		if(action.getLogLevel() <= logLevel) {
			StringBuilder sb = getLogStringBuilder(action, request, report);

			sb.append(';');
			// Class column: the report class's fully qualified name; %name below uses the report's
			// own name.
			sb.append(report.getKlass().getName());

			sb.append(';');
			sb.append(message.replaceAll("%className", report.getKlass().getSimpleName())
					.replaceAll("%class", report.getKlass().getName())
					.replaceAll("%name", report.getName())
					.replaceAll("%exceptionCause", exception==null?"":exception.getLocalizedMessage())
					.replaceAll("%exception", exception==null?"":exception.getClass().getName()));

			if(exception != null) {
				if(showExceptions) {
					sb.append(';');
					sb.append(exception.getClass().getName());
				}

				if(showExceptionsMessages) {
					sb.append(';');
					sb.append(exception.getLocalizedMessage());
				}
			}

			sb.append(JHeatLogUtils.lineSeparator);

			if(propertyChanges != null && !propertyChanges.isEmpty()) {
				buildInputTable(action, report, propertyChanges, sb);
			}

			try {
				String logFileName = JHeatLogUtils.getLogFile(path, fileDivision, folderDivisions, report, request, sessionParams);
				if(debugLog) {
					System.out.println("Log File: " + logFileName);
					System.out.println("Log Action: " + action.getLogString() + " (" + action.getDescription() + ")");
					System.out.println("Log Generator: " + report.getKlass().getCanonicalName() + " (report)");
				}
				writeLog(logFileName, sb);
			} catch (IOException e) {
				logError(e, sb);
			}
		}
	}
	/**
	 * Método a ser usado para logs de operação de ClassReport
	 */
	public synchronized void log(final JHeatLogActionEnum action, final ClassReport classReport, final String message, 
			final Throwable exception, Map<AbstractType, Object> propertyChanges, HttpServletRequest request) {

		// Class-report entries follow the same steps as report entries.
		if(action.getLogLevel() <= logLevel) {
			StringBuilder sb = getLogStringBuilder(action, request, classReport);

			sb.append(';');
			sb.append(classReport.getKlass().getName());

			sb.append(';');
			sb.append(message.replaceAll("%className", classReport.getKlass().getSimpleName())
					.replaceAll("%class", classReport.getKlass().getName())
					.replaceAll("%name", classReport.getName())
					.replaceAll("%exceptionCause", exception==null?"":exception.getLocalizedMessage())
					.replaceAll("%exception", exception==null?"":exception.getClass().getName()));

			if(exception != null) {
				if(showExceptions) {
					sb.append(';');
					sb.append(exception.getClass().getName());
				}

				if(showExceptionsMessages) {
					sb.append(';');
					sb.append(exception.getLocalizedMessage());
				}
			}

			sb.append(JHeatLogUtils.lineSeparator);

			if(propertyChanges != null && !propertyChanges.isEmpty()) {
				buildInputTable(action, classReport, propertyChanges, sb);
			}

			try {
				String logFileName = JHeatLogUtils.getLogFile(path, fileDivision, folderDivisions, classReport, request, sessionParams);
				if(debugLog) {
					System.out.println("Log File: " + logFileName);
					System.out.println("Log Action: " + action.getLogString() + " (" + action.getDescription() + ")");
					System.out.println("Log Generator: " + classReport.getKlass().getCanonicalName() + " (classReport)");
				}
				writeLog(logFileName, sb);
			} catch (IOException e) {
				logError(e, sb);
			}
		}
	}
	/**
	 * Método a ser usado para logs de operação com Authenticator
	 */
	public synchronized void log(final JHeatLogActionEnum action, final Authenticator authenticator, final String message, 
			final Throwable exception, Map<AbstractType, Object> propertyChanges, HttpServletRequest request) {

		// Authenticator entries: %name is always the literal "authenticator", since there is no
		// configured name to use.
		if(action.getLogLevel() <= logLevel) {
			StringBuilder sb = getLogStringBuilder(action, request, authenticator);

			sb.append(';');
			// getKlass() is used here, while the prefix used the simple name of the
			// authenticator's runtime class, so the two columns can differ.
			sb.append(authenticator.getKlass().getName());

			sb.append(';');
			sb.append(message.replaceAll("%className", authenticator.getKlass().getSimpleName())
					.replaceAll("%class", authenticator.getKlass().getName())
					.replaceAll("%name", "authenticator")
					.replaceAll("%exceptionCause", exception==null?"":exception.getLocalizedMessage())
					.replaceAll("%exception", exception==null?"":exception.getClass().getName()));

			if(exception != null) {
				if(showExceptions) {
					sb.append(';');
					sb.append(exception.getClass().getName());
				}

				if(showExceptionsMessages) {
					sb.append(';');
					sb.append(exception.getLocalizedMessage());
				}
			}

			sb.append(JHeatLogUtils.lineSeparator);

			if(propertyChanges != null && !propertyChanges.isEmpty()) {
				// This overload's header uses the runtime class's fully qualified name, a third
				// way of naming the same authenticator.
				buildInputTable(action, authenticator, propertyChanges, sb);
			}

			try {
				String logFileName = JHeatLogUtils.getLogFile(path, fileDivision, folderDivisions, authenticator, request, sessionParams);

				if(debugLog) {
					System.out.println("Log File: " + logFileName);
					System.out.println("Log Action: " + action.getLogString() + " (" + action.getDescription() + ")");
					System.out.println("Log Generator: " + authenticator.getKlass().getCanonicalName() + " (authenticator)");
				}
				writeLog(logFileName, sb);
			} catch (IOException e) {
				logError(e, sb);
			}
		}
	}

	/**
	 * Each property's inner map is keyed by old value with the new value as its entry, so one
	 * property may yield several rows. Every row repeats a freshly built prefix, session columns
	 * included, so rows can be filtered by the same fields as the main line.
	 */
	private void buildPropertyChangesTable(JHeatLogActionEnum action, HttpServletRequest request,
			Sectional sectional, Map<AbstractType, Map<Object, Object>> propertyChanges, StringBuilder sb, boolean isUpdate) {
		if(!showInput) return;

		String header = getLogStringBuilder(action, request, sectional).toString();

		if(showInputHeader) {
			sb.append(header);
			sb.append(";Property;Old Value;New Value");
			sb.append(JHeatLogUtils.lineSeparator);
		}

		for(AbstractType propName : propertyChanges.keySet()) {
			Map<Object, Object> oldAndNew = propertyChanges.get(propName);
			for(Object oldValue : oldAndNew.keySet()) {
				Object newValue = oldAndNew.get(oldValue);
				// A row is skipped only for an update with showDiffOnUpdate on, no always-display
				// flag and equal values. Old "a" to new "a" is skipped, while null to "b" is kept.
				if(!isUpdate || !showDiffOnUpdate || propName.isAlwaysDisplayOnInputLog() || !isEquals(newValue, oldValue)) {
					sb.append(header);
					sb.append(';');
					sb.append(propName.getName());
					sb.append(';');
					sb.append(oldValue);
					sb.append(';');
					sb.append(oldAndNew.get(oldValue));
					sb.append(JHeatLogUtils.lineSeparator);
				}
			}
		}
	}

	/**
	 * Equal when both references are the same, both null included, or when o1 is non-null and
	 * equals o2. isEquals(null, "x") is false and isEquals(null, null) is true.
	 */
	private boolean isEquals(Object o1, Object o2) {

		if(o1 != o2 && (o1 == null || !o1.equals(o2)))
			return false;

		return true;
	}

	/**
	 * Variant for logTest: the header is date and time, if shown, then the literal
	 * "TABELA;sectional;". Because the header ends in ';' and each row adds another, every row has
	 * an empty column before the property name.
	 */
	private void buildPropertyChangesTable(Map<String, Map<String, String>> propertyChanges, StringBuilder sb, boolean isUpdate) {
		if(!showInput) return;
		String dataTableStr = "";
		if(showDate) {
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			dataTableStr += formatter.format(new Date());
			dataTableStr += ';';
		}
		if(showTime) {
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
			dataTableStr += formatter.format(new Date());
			dataTableStr += ';';
		}
		dataTableStr += "TABELA" + ";" + "sectional" + ";";

		String header = dataTableStr;
		if(showInputHeader) {
			sb.append(header);
			sb.append(";Property;Old Value;New Value");
			sb.append(JHeatLogUtils.lineSeparator);
		}

		for(String propName : propertyChanges.keySet()) {
			Map<String, String> oldAndNew = propertyChanges.get(propName);
			for(Object oldValue : oldAndNew.keySet()) {
				Object newValue = oldAndNew.get(oldValue);
				// Stricter than isEquals: with showDiffOnUpdate on, a change from null to "x" is
				// also skipped, because both values must be non-null and different.
				if(!isUpdate || !showDiffOnUpdate || (newValue != oldValue && 
						newValue != null && oldValue != null && !newValue.equals(oldValue))) {
					sb.append(header);
					sb.append(';');
					sb.append(propName);
					sb.append(';');
					sb.append(oldValue);
					sb.append(';');
					sb.append(oldAndNew.get(oldValue));
					sb.append(JHeatLogUtils.lineSeparator);
				}
			}
		}
	}

	/**
	 * Writes one "header;name;value" row per parameter. The timestamp is always present in
	 * "dd/MM/yyyy;HH:mm:ss" form, whatever showDate and showTime say, and rows follow the map's
	 * iteration order.
	 */
	private void buildInputTable(JHeatLogActionEnum action, Sectional sectional, Map<AbstractType, Object> propertyChanges, StringBuilder sb) {
		if(!showInput) return;
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy;HH:mm:ss");
		String dateStr = formatter.format(new Date());
		String header = dateStr + ';' + action.getLogString() + ';' + sectional.getName();

		if(showInputHeader) {
			sb.append(header);
			sb.append(";Parameter;Value");
			sb.append(JHeatLogUtils.lineSeparator);
		}

		for(AbstractType prop : propertyChanges.keySet()) {
			sb.append(header);
			sb.append(';');
			sb.append(prop.getName());
			sb.append(';');
			sb.append(propertyChanges.get(prop));
			sb.append(JHeatLogUtils.lineSeparator);
		}
	}
	
	/**
	 * Same rows as the sectional variant, headed by the authenticator's runtime class name instead
	 * of a sectional name.
	 */
	private void buildInputTable(JHeatLogActionEnum action, Authenticator authenticator, Map<AbstractType, Object> propertyChanges, StringBuilder sb) {
		if(!showInput) return;
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy;HH:mm:ss");
		String dateStr = formatter.format(new Date());
		String header = dateStr + ';' + action.getLogString() + ';' + authenticator.getClass().getName();

		if(showInputHeader) {
			sb.append(header);
			sb.append(";Parameter;Value");
			sb.append(JHeatLogUtils.lineSeparator);
		}

		for(AbstractType prop : propertyChanges.keySet()) {
			sb.append(header);
			sb.append(';');
			sb.append(prop.getName());
			sb.append(';');
			sb.append(propertyChanges.get(prop));
			sb.append(JHeatLogUtils.lineSeparator);
		}
	}

	/**
	 * Turns the resolved file name into a File for the synchronized writer below.
	 */
	private void writeLog(String fileName, StringBuilder sb) {
		writeLog(new File(fileName), sb);
	}

	/**
	 * The whole entry, main line and any table rows, goes out in one print, so rows stay next to
	 * their line even when several threads write. If getWriter fails, the entry goes to logError
	 * and its buffer instead of the file.
	 */
	private synchronized void writeLog(File f, StringBuilder sb) {
		PrintStream out = null;
		try {
			out = JHeatLogUtils.getWriter(f, alwaysReopenFiles);
		}catch(Exception e) {
			logError(e, sb);
		}
		if(out != null) {
			out.print(sb.toString());
		}
	}
}
