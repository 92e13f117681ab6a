/*
 * Builds log folder and file paths from configured division kinds and opens append-mode print
 * streams for them. getDivision turns configured text into a JHeatLogDivisionEnum. The getLogPath
 * overloads turn a base path plus an ordered list of divisions into a folder path for a class
 * mapping, flow, report, class report or authenticator. The matching getLogFile overloads call
 * getLogPath first, then add a file name chosen by one more division, plus ".log". getWriter and
 * createWriter turn such a name into a PrintStream, kept per File in the static fileWriters map so
 * later calls reuse it, and create missing parent folders on first open.
 */
package br.com.lantatra.jheat.xml.log;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.classreport.ClassReport;
import br.com.lantatra.jheat.xml.display.DisplayProperty;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.report.Report;
import br.com.lantatra.jheat.xml.service.SessionParam;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds only static helpers; being abstract, it can't be created with new.
 */
public abstract class JHeatLogUtils {

	public static String lineSeparator = System.getProperty("line.separator");
	/**
	 * Separator placed after every folder segment, so each folder path built here ends with it
	 * before a file name is added; e.g. with "/" the folders come out as logs/class-mapping/.
	 */
	public static String pathSeparator = System.getProperty("file.separator");
	/**
	 * Streams shared by every caller, keyed by File; File keys compare by their path text, so a
	 * relative and an absolute spelling of one file get separate streams.
	 */
	public static Map<File, PrintStream> fileWriters = new HashMap<File, PrintStream>();
	
	BufferedOutputStream oStream;
	
	/**
	 * Compares the trimmed text with each constant's description in turn, and the first match
	 * wins. Text matching none yields NONE, which adds no folder and, as the file division, gives
	 * the default name. A null argument throws NullPointerException at trim.
	 */
	public static JHeatLogDivisionEnum getDivision(String div) {
		div = div.trim();
		if (JHeatLogDivisionEnum.SECTION.getDescription().equals(div)) {
			return JHeatLogDivisionEnum.SECTION;
		}
		else if (JHeatLogDivisionEnum.MAPPING.getDescription().equals(div)) {
			return JHeatLogDivisionEnum.MAPPING;
		}
		else if (JHeatLogDivisionEnum.MAPPING_TYPE.getDescription().equals(div)) {
			return JHeatLogDivisionEnum.MAPPING_TYPE;
		}
		else if (JHeatLogDivisionEnum.DATE.getDescription().equals(div)) {
			return JHeatLogDivisionEnum.DATE;
		}
		else if (JHeatLogDivisionEnum.FULL_DATE.getDescription().equals(div)) {
			return JHeatLogDivisionEnum.FULL_DATE;
		}
		else if (JHeatLogDivisionEnum.TIME.getDescription().equals(div)) {
			return JHeatLogDivisionEnum.TIME;
		}
		else if (JHeatLogDivisionEnum.FULL_TIME.getDescription().equals(div)) {
			return JHeatLogDivisionEnum.FULL_TIME;
		}
		else if (JHeatLogDivisionEnum.CLASS.getDescription().equals(div)) {
			return JHeatLogDivisionEnum.CLASS;
		}
		else if (JHeatLogDivisionEnum.CLASSNAME.getDescription().equals(div)) {
			return JHeatLogDivisionEnum.CLASSNAME;
		}
		else if (JHeatLogDivisionEnum.SESSION_PARAM.getDescription().equals(div)) {
			return JHeatLogDivisionEnum.SESSION_PARAM;
		}
		else {
			return JHeatLogDivisionEnum.NONE;
		}
	}

	/**
	 * Define o caminho da pasta onde o arquivo será salvo.
	 * @param basePath caminho base onde todos arquivos serão salvos
	 * @param folderDivisions hierarquia de pastas
	 * @param cMapping item apresentado
	 * @param request requisicao http
	 * @param pSessionParams parametros de sessao usados na hierarquia de pastas
	 * @return path
	 */
	public static String getLogPath(String basePath, 
			List<JHeatLogDivisionEnum> folderDivisions,
			ClassMapping cMapping, HttpServletRequest request,
			List<SessionParam> pSessionParams) throws IOException {
		// A null base becomes empty, and new File("").getCanonicalPath() resolves to the current
		// working directory, so the tree then starts there; trimming keeps stray spaces out of the
		// folder name.
		if (basePath == null) {
			basePath = "";
		}
		else {
			basePath = basePath.trim();
		}
		File dir = new File(basePath);
		// Canonicalising makes the path absolute and resolves "." and "..", and the trailing
		// separator lets every case below simply append a segment ending in its own separator.
		String path = dir.getCanonicalPath() + pathSeparator;
		// Divisions apply in list order, each adding nested folders; e.g. [MAPPING_TYPE,
		// CLASSNAME] for a mapping of class a.b.Foo gives base/class-mapping/Foo/. A null list
		// throws NullPointerException here.
		for (JHeatLogDivisionEnum div : folderDivisions) {
			// Any exception in one division, e.g. NullPointerException from SECTION when cMapping
			// is null, clears the whole path built so far; later divisions then append to the
			// empty string, so the result becomes relative to the working directory. The other
			// overloads have no such catch and let the exception reach the caller.
			try {
				switch (div) {
					case SECTION:
						path = path.concat(cMapping.getSection() + pathSeparator);
						break;
					case MAPPING:
						path = path.concat(cMapping.getName() + pathSeparator);
						break;
					case MAPPING_TYPE:
						path = path.concat("class-mapping" + pathSeparator);
						break;
					case DATE:
						// The separator sits inside the pattern, so DATE yields one folder named
						// year-month-day while FULL_DATE below yields three nested folders
						// year/month/day.
						SimpleDateFormat dateFormatter = 
								new SimpleDateFormat("yyyy-MM-dd" + pathSeparator);
						path = path.concat(dateFormatter.format(new Date()));
						break;
					case FULL_DATE:
						dateFormatter = 
								new SimpleDateFormat("yyyy" + pathSeparator + "MM" + pathSeparator + "dd" + pathSeparator);
						path = path.concat(dateFormatter.format(new Date()));
						break;
					// In this overload TIME and FULL_TIME share one branch and both add only an
					// hour folder, while the other overloads split hour and minute.
					case TIME:
					case FULL_TIME:
						dateFormatter = 
								new SimpleDateFormat("HH" + pathSeparator);
						path = path.concat(dateFormatter.format(new Date()));
						break;
					case CLASS:
						if (cMapping == null) {
							path = path.concat(JHeatLog.class.getName() + pathSeparator);
						} 
						else {
							// The canonical name becomes nested package folders with array
							// brackets removed: a.b.Foo[] becomes a/b/Foo/. Without a mapping,
							// JHeatLog's name is used with its dots kept, so it forms one folder.
							path = path.concat(cMapping.getKlass().getCanonicalName().replace("[", "").replace("]", "").replace(".", pathSeparator) + pathSeparator);
						}
						break;
					case CLASSNAME:
						if (cMapping == null) {
							path = path.concat(JHeatLog.class.getSimpleName().replace("[", "").replace("]", "") + pathSeparator);
						} 
						else {
							path = path.concat(cMapping.getKlass().getSimpleName().replace("[", "").replace("]", "") + pathSeparator);
						}
						break;
					case SESSION_PARAM:
						// Only acts when a request is given; each SessionParam, in list order,
						// adds folders from its session attribute. request.getSession() creates a
						// session when none exists, and the attribute is then null. A null
						// pSessionParams throws NullPointerException, which here is caught and
						// resets the path.
						if (request != null) {
							for (SessionParam pSessionParam : pSessionParams) {
								Object param = request.getSession().getAttribute(pSessionParam.getName());
								// With no properties, a null attribute still adds a folder, named
								// "null" by string concatenation.
								if (pSessionParam.getProperties().isEmpty()) {
									//se nao foi definida nenhuma propriedade da sessao, entao põe o toString na pasta
									path = path.concat(param + pathSeparator);
								}
								// Otherwise each property, in order, adds one folder holding the
								// value ReflectionHelper.getField returns for it; a null attribute
								// adds nothing for this param.
								for (DisplayProperty pSessionParamProp : pSessionParam.getProperties()) {
									if (param != null) {
										path = path.concat(ReflectionHelper.getField(param, pSessionParamProp.getName()) + pathSeparator);
									}
								}
							}
						}
						break;
				}
			}
			catch (Exception e) {
				// se ocorrer algum erro, entao joga o caminho para o default
				path = "";
			}
		}
		// The result ends with a separator unless a caught error left it empty and no later
		// division added anything.
		return path;
	}
	/**
	 * Same scheme as the class mapping overload, with "flow" as the type folder; TIME adds one
	 * hour-minute folder and FULL_TIME nested hour and minute folders. CLASS and CLASSNAME have no
	 * case here and add nothing, and a null flow with SECTION or MAPPING throws to the caller
	 * instead of resetting the path.
	 */
	public static String getLogPath(String basePath, 
			List<JHeatLogDivisionEnum> folderDivisions, 
			Flow flow, HttpServletRequest request,
			List<SessionParam> pSessionParams) throws IOException {
		if (basePath == null) {
			basePath = "";
		}
		else {
			basePath = basePath.trim();
		}
		File dir = new File(basePath);
		String path = dir.getCanonicalPath() + pathSeparator;
		for (JHeatLogDivisionEnum div : folderDivisions) {
			switch (div) {
				case SECTION:
					path = path.concat(flow.getSection() + pathSeparator);
					break;
				case MAPPING:
					path = path.concat(flow.getName() + pathSeparator);
					break;
				case MAPPING_TYPE:
					path = path.concat("flow" + pathSeparator);
					break;
				case DATE:
					SimpleDateFormat dateFormatter = 
							new SimpleDateFormat("yyyy-MM-dd" + pathSeparator);
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case FULL_DATE:
					dateFormatter = 
							new SimpleDateFormat("yyyy" + pathSeparator + "MM" + pathSeparator + "dd" + pathSeparator);
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case TIME:
					// Hour and minute share one folder name, so a new folder starts every minute.
					dateFormatter = 
							new SimpleDateFormat("HH-mm" + pathSeparator);
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case FULL_TIME:
					dateFormatter = 
							new SimpleDateFormat("HH" + pathSeparator + "mm" + pathSeparator);
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case SESSION_PARAM:
					if (request != null) {
						for (SessionParam pSessionParam : pSessionParams) {
							Object param = request.getSession().getAttribute(pSessionParam.getName());
							if (pSessionParam.getProperties().isEmpty()) {
								//se nao foi definida nenhuma propriedade da sessao, entao põe o toString na pasta
								path = path.concat(param + pathSeparator);
							}
							for (DisplayProperty pSessionParamProp : pSessionParam.getProperties()) {
								if (param != null) {
									path = path.concat(ReflectionHelper.getField(param, pSessionParamProp.getName()) + pathSeparator);
								}
							}
						}
					}
					break;
			}
		}
		return path;
	}
	/**
	 * Same as the flow overload with "report" as the type folder; a null report only fails for
	 * SECTION or MAPPING.
	 */
	public static String getLogPath(String basePath, 
			List<JHeatLogDivisionEnum> folderDivisions, 
			Report r, HttpServletRequest request,
			List<SessionParam> pSessionParams) throws IOException {
		if (basePath == null) {
			basePath = "";
		}
		else {
			basePath = basePath.trim();
		}
		File dir = new File(basePath);
		String path = dir.getCanonicalPath() + pathSeparator;
		for (JHeatLogDivisionEnum div : folderDivisions) {
			switch (div) {
				case SECTION:
					path = path.concat(r.getSection() + pathSeparator);
					break;
				case MAPPING:
					path = path.concat(r.getName() + pathSeparator);
					break;
				case MAPPING_TYPE:
					path = path.concat("report" + pathSeparator);
					break;
				case DATE:
					SimpleDateFormat dateFormatter = 
							new SimpleDateFormat("yyyy-MM-dd" + pathSeparator);
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case FULL_DATE:
					dateFormatter = 
							new SimpleDateFormat("yyyy" + pathSeparator + "MM" + pathSeparator + "dd" + pathSeparator);
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case TIME:
					dateFormatter = 
							new SimpleDateFormat("HH-mm" + pathSeparator);
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case FULL_TIME:
					dateFormatter = 
							new SimpleDateFormat("HH" + pathSeparator + "mm" + pathSeparator);
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case SESSION_PARAM:
					if (request != null) {
						for (SessionParam pSessionParam : pSessionParams) {
							Object param = request.getSession().getAttribute(pSessionParam.getName());
							if (pSessionParam.getProperties().isEmpty()) {
								//se nao foi definida nenhuma propriedade da sessao, entao põe o toString na pasta
								path = path.concat(param + pathSeparator);
							}
							for (DisplayProperty pSessionParamProp : pSessionParam.getProperties()) {
								if (param != null) {
									path = path.concat(ReflectionHelper.getField(param, pSessionParamProp.getName()) + pathSeparator);
								}
							}
						}
					}
					break;
			}
		}
		return path;
	}
	
	/**
	 * Define o caminho da pasta onde o arquivo será salvo
	 */
	public static String getLogPath(String basePath, List<JHeatLogDivisionEnum> folderDivisions, 
			ClassReport cReport, HttpServletRequest request, List<SessionParam> pSessionParams) throws IOException {
		if (basePath == null) {
			basePath = "";
		}
		else {
			basePath = basePath.trim();
		}
		File dir = new File(basePath);
		String path = dir.getCanonicalPath() + pathSeparator;
		for (JHeatLogDivisionEnum div : folderDivisions) {
			switch (div) {
				case SECTION:
					path = path.concat(cReport.getSection() + pathSeparator);
					break;
				case MAPPING:
					path = path.concat(cReport.getName() + pathSeparator);
					break;
				case MAPPING_TYPE:
					path = path.concat("class-report" + pathSeparator);
					break;
				case DATE:
					SimpleDateFormat dateFormatter = 
							new SimpleDateFormat("yyyy-MM-dd" + pathSeparator);
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case FULL_DATE:
					dateFormatter = 
							new SimpleDateFormat("yyyy" + pathSeparator + "MM" + pathSeparator + "dd" + pathSeparator);
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case TIME:
					dateFormatter = 
							new SimpleDateFormat("HH-mm" + pathSeparator);
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case FULL_TIME:
					dateFormatter = 
							new SimpleDateFormat("HH" + pathSeparator + "mm" + pathSeparator);
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case SESSION_PARAM:
					if (request != null) {
						for (SessionParam pSessionParam : pSessionParams) {
							Object param = request.getSession().getAttribute(pSessionParam.getName());
							if (pSessionParam.getProperties().isEmpty()) {
								//se nao foi definida nenhuma propriedade da sessao, entao põe o toString na pasta
								path = path.concat(param + pathSeparator);
							}
							for (DisplayProperty pSessionParamProp : pSessionParam.getProperties()) {
								if (param != null) {
									path = path.concat(ReflectionHelper.getField(param, pSessionParamProp.getName()) + pathSeparator);
								}
							}
						}
					}
					break;
			}
		}
		return path;
	}
	
	public static String getLogPath(String basePath, 
			List<JHeatLogDivisionEnum> folderDivisions, 
			Authenticator authenticator, HttpServletRequest request, 
			List<SessionParam> pSessionParams) throws IOException {
		if (basePath == null) {
			basePath = "";
		}
		else {
			basePath = basePath.trim();
		}
		File dir = new File(basePath);
		String path = dir.getCanonicalPath() + pathSeparator;
		// Unlike the other overloads, a null or empty division list returns the base folder at
		// once instead of throwing or looping.
		if (folderDivisions == null || folderDivisions.isEmpty()) {
			return path;
		}
		for (JHeatLogDivisionEnum div : folderDivisions) {
			switch (div) {
				// SECTION, MAPPING and MAPPING_TYPE all add the same "authenticator" folder, so
				// listing two of them nests it twice; CLASS and CLASSNAME add nothing here.
				case SECTION:
				case MAPPING:
				case MAPPING_TYPE:
					path = path.concat("authenticator" + pathSeparator);
					break;
				case DATE:
					SimpleDateFormat dateFormatter = 
							new SimpleDateFormat("yyyy-MM-dd" + pathSeparator);
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case FULL_DATE:
					dateFormatter = 
							new SimpleDateFormat("yyyy" + pathSeparator + "MM" + pathSeparator + "dd" + pathSeparator);
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case TIME:
					dateFormatter = 
							new SimpleDateFormat("HH-mm" + pathSeparator);
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case FULL_TIME:
					dateFormatter = 
							new SimpleDateFormat("HH" + pathSeparator + "mm" + pathSeparator);
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case SESSION_PARAM:
					if (request != null) {
						for (SessionParam pSessionParam : pSessionParams) {
							Object param = request.getSession().getAttribute(pSessionParam.getName());
							if (pSessionParam.getProperties().isEmpty()) {
								//se nao foi definida nenhuma propriedade da sessao, entao põe o toString na pasta
								path = path.concat(param + pathSeparator);
							}
							for (DisplayProperty pSessionParamProp : pSessionParam.getProperties()) {
								if (param != null) {
									path = path.concat(ReflectionHelper.getField(param, pSessionParamProp.getName()) + pathSeparator);
								}
							}
						}
					}
					break;
			}
		}
		return path;
	}

	/**
	 * Define o nome do arquivo de logs.
	 */
	public static String getLogFile(String basePath, JHeatLogDivisionEnum div, 
			List<JHeatLogDivisionEnum> folderDivisions, ClassMapping cMapping,
			HttpServletRequest request, List<SessionParam> pSessionParams) throws IOException {
		// The folder comes from getLogPath with the same arguments; since it already ends with a
		// separator, the name chosen below is appended directly.
		String path = getLogPath(basePath, folderDivisions, cMapping, request, pSessionParams);
		// A null or NONE division gives the default name; e.g. basePath "logs" with an empty
		// folder list gives <working dir>/logs/jheat-log.log.
		if (div != null && !div.equals(JHeatLogDivisionEnum.NONE)) {
			switch (div) {
				// Without a mapping, the name-based divisions fall back to "jheat-log".
				case SECTION:
					if (cMapping == null) {
						path = path.concat("jheat-log");
					} 
					else {
						path = path.concat(cMapping.getSection());
					}
					break;
				case MAPPING:
					if (cMapping == null) {
						path = path.concat("jheat-log");
					} 
					else {
						path = path.concat(cMapping.getName());
					}
					break;
				case MAPPING_TYPE:
					if (cMapping == null) {
						path = path.concat("jheat-log");
					} 
					else {
						path = path.concat("class-mapping");
					}
					break;
				case DATE:
				// DATE and FULL_DATE both name the file year-month-day, and TIME and FULL_TIME
				// both hour-minute, so with TIME a new file starts each minute.
				case FULL_DATE:
					SimpleDateFormat dateFormatter = 
						new SimpleDateFormat("yyyy-MM-dd");
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case TIME:
				case FULL_TIME:
					dateFormatter = 
						new SimpleDateFormat("HH-mm");
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case CLASS:
					if (cMapping == null) {
						path = path.concat(JHeatLog.class.getName());
					} 
					else {
						// Dots in the class name are kept for the file name, so a.b.Foo[] gives
						// a.b.Foo.log.
						path = path.concat(cMapping.getKlass().getCanonicalName().replace("[", "").replace("]", ""));
					}
					break;
				case CLASSNAME:
					if (cMapping == null) {
						path = path.concat(JHeatLog.class.getSimpleName().replace("[", "").replace("]", ""));
					} 
					else {
						path = path.concat(cMapping.getKlass().getSimpleName().replace("[", "").replace("]", ""));
					}
					break;
				case SESSION_PARAM:
					if (request != null) {
						// Only the first SessionParam is used; an empty list throws
						// IndexOutOfBoundsException and a null one NullPointerException. Several
						// property values are joined with no separator, e.g. values 7 and 9 give
						// 79.log.
						SessionParam pSessionParam = pSessionParams.get(0);
						Object param = request.getSession().getAttribute(pSessionParam.getName());
						if (pSessionParam.getProperties().isEmpty()) {
							// String.valueOf turns a missing attribute into the name null.log.
							path = path.concat(String.valueOf(param));
						}
						for (DisplayProperty pSessionParamProp : pSessionParam.getProperties()) {
							if (param != null) {
								path = path.concat(String.valueOf(ReflectionHelper.getField(param, pSessionParamProp.getName())));
							}
						}
					}
					break;
			}
		}
		else {
			path = path.concat("jheat-log");
		}
		// The extension is added on every path, so if the session branch added nothing (e.g. no
		// request) the file is named just .log inside the folder.
		return path.concat(".log");
	}
	/**
	 * Default file for a plain folder: canonicalises the path and adds jheat.log, e.g. "logs"
	 * gives <working dir>/logs/jheat.log; no divisions apply and the name differs from the
	 * jheat-log.log default above.
	 */
	public static String getLogFile(String path) throws IOException {
		File file = new File(path);
		path = file.getCanonicalPath() + pathSeparator + "jheat.log";
		return path;

	}
	/**
	 * Builds the flow's folder with getLogPath and then names the file; a null or NONE division
	 * gives jheat-log.log as elsewhere.
	 */
	public static String getLogFile(String basePath, JHeatLogDivisionEnum div, 
			List<JHeatLogDivisionEnum> folderDivisions, Flow ec, 
			HttpServletRequest request, List<SessionParam> pSessionParams) throws IOException {
		String path = getLogPath(basePath, folderDivisions, ec, request, pSessionParams);
		if (div != null && !div.equals(JHeatLogDivisionEnum.NONE)) {
			switch (div) {
				case SECTION:
					if (ec == null) {
						path = path.concat("jheat-log");
					} 
					else {
						path = path.concat(ec.getSection());
					}
					break;
				case MAPPING:
					if (ec == null) {
						path = path.concat("jheat-log");
					} 
					else {
						path = path.concat(ec.getName());
					}
					break;
				case MAPPING_TYPE:
					if (ec == null) {
						path = path.concat("jheat-log");
					} 
					else {
						path = path.concat("flow");
					}
					break;
				// This overload names files more finely than the others: DATE gives year-month,
				// FULL_DATE year-month-day, TIME the hour only and FULL_TIME hour-minute.
				case DATE:
					SimpleDateFormat dateFormatter = 
						new SimpleDateFormat("yyyy-MM");
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case FULL_DATE:
					dateFormatter = 
						new SimpleDateFormat("yyyy-MM-dd");
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case TIME:
					dateFormatter = 
						new SimpleDateFormat("HH");
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case FULL_TIME:
					dateFormatter = 
						new SimpleDateFormat("HH-mm");
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case CLASS:
					if (ec == null) {
						path = path.concat(JHeatLog.class.getName());
					} 
					else {
						path = path.concat(ec.getKlass().getCanonicalName().replace("[", "").replace("]", ""));
					}
					break;
				case CLASSNAME:
					if (ec == null) {
						path = path.concat(JHeatLog.class.getSimpleName().replace("[", "").replace("]", ""));
					} 
					else {
						path = path.concat(ec.getKlass().getSimpleName().replace("[", "").replace("]", ""));
					}
					break;
				case SESSION_PARAM:
					if (request != null) {
						// Here every SessionParam is used, each adding its part in list order with
						// nothing between params, while values within one param are joined by
						// dots.
						for (SessionParam pSessionParam : pSessionParams) {
							Object param = request.getSession().getAttribute(pSessionParam.getName());
							if (pSessionParam.getProperties().isEmpty()) {
								path = path.concat(String.valueOf(param));
							}
							// t is the property count, so a dot follows every value but the last:
							// values 7 and 9 give 7.9, and a second param giving 3 makes the name
							// 7.93.log.
							int t = pSessionParam.getProperties().size();
							for (int i = 0; i < t; i++) {
								DisplayProperty pSessionParamProp = pSessionParam.getProperties().get(i);
								if (param != null) {
									// toString is called directly, so a null property value throws
									// NullPointerException instead of writing "null"; the ternary
									// appends either "." or nothing.
									path = path.concat(ReflectionHelper.getField(param, pSessionParamProp.getName()).toString() + (i != (t - 1) ? '.' : ""));
								}
							}
						}
					}
					break;	
			}
		}
		else {
			path = path.concat("jheat-log");
		}
		return path.concat(".log");
	}
	/**
	 * Same naming as the class mapping version, with "report" for MAPPING_TYPE and the report's
	 * own class for CLASS and CLASSNAME.
	 */
	public static String getLogFile(String basePath, JHeatLogDivisionEnum div, 
			List<JHeatLogDivisionEnum> folderDivisions, Report r, 
			HttpServletRequest request, List<SessionParam> pSessionParams) throws IOException {
		String path = getLogPath(basePath, folderDivisions, r, request, pSessionParams);
		if (div != null && !div.equals(JHeatLogDivisionEnum.NONE)) {
			switch (div) {
				case SECTION:
					if (r == null) {
						path = path.concat("jheat-log");
					} 
					else {
						path = path.concat(r.getSection());
					}
					break;
				case MAPPING:
					if (r == null) {
						path = path.concat("jheat-log");
					} 
					else {
						path = path.concat(r.getName());
					}
					break;
				case MAPPING_TYPE:
					if (r == null) {
						path = path.concat("jheat-log");
					} 
					else {
						path = path.concat("report");
					}
					break;
				case DATE:
				case FULL_DATE:
					SimpleDateFormat dateFormatter = 
						new SimpleDateFormat("yyyy-MM-dd");
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case TIME:
				case FULL_TIME:
					dateFormatter = 
						new SimpleDateFormat("HH-mm");
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case CLASS:
					if (r == null) {
						path = path.concat(JHeatLog.class.getName());
					} 
					else {
						path = path.concat(r.getKlass().getCanonicalName().replace("[", "").replace("]", ""));
					}
					break;
				case CLASSNAME:
					if (r == null) {
						path = path.concat(JHeatLog.class.getSimpleName().replace("[", "").replace("]", ""));
					} 
					else {
						path = path.concat(r.getKlass().getSimpleName().replace("[", "").replace("]", ""));
					}
					break;
				case SESSION_PARAM:
					if (request != null) {
						SessionParam pSessionParam = pSessionParams.get(0);
						Object param = request.getSession().getAttribute(pSessionParam.getName());
						if (pSessionParam.getProperties().isEmpty()) {
							path = path.concat(String.valueOf(param));
						}
						for (DisplayProperty pSessionParamProp : pSessionParam.getProperties()) {
							if (param != null) {
								path = path.concat(String.valueOf(ReflectionHelper.getField(param, pSessionParamProp.getName())));
							}
						}
					}
					break;
				
			}
		}
		else {
			path = path.concat("jheat-log");
		}
		return path.concat(".log");
	}
	
	/**
	 * Define o nome do arquivo de logs
	 */
	public static String getLogFile(String basePath, JHeatLogDivisionEnum div, 
			List<JHeatLogDivisionEnum> folderDivisions, ClassReport cReport, 
			HttpServletRequest request, List<SessionParam> pSessionParams) throws IOException {
		String path = getLogPath(basePath, folderDivisions, cReport, request, pSessionParams);
		if (div != null && !div.equals(JHeatLogDivisionEnum.NONE)) {
			switch (div) {
				case SECTION:
					if (cReport == null) {
						path = path.concat("jheat-log");
					} 
					else {
						path = path.concat(cReport.getSection());
					}
					break;
				case MAPPING:
					if (cReport == null) {
						path = path.concat("jheat-log");
					} 
					else {
						path = path.concat(cReport.getName());
					}
					break;
				case MAPPING_TYPE:
					if (cReport == null) {
						path = path.concat("jheat-log");
					} 
					else {
						path = path.concat("class-report");
					}
					break;
				case DATE:
				case FULL_DATE:
					SimpleDateFormat dateFormatter = 
						new SimpleDateFormat("yyyy-MM-dd");
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case TIME:
				case FULL_TIME:
					dateFormatter = 
						new SimpleDateFormat("HH-mm");
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case CLASS:
					if (cReport == null) {
						path = path.concat(JHeatLog.class.getName());
					} 
					else {
						path = path.concat(cReport.getKlass().getCanonicalName().replace("[", "").replace("]", ""));
					}
					break;
				case CLASSNAME:
					if (cReport == null) {
						path = path.concat(JHeatLog.class.getSimpleName().replace("[", "").replace("]", ""));
					} 
					else {
						path = path.concat(cReport.getKlass().getSimpleName().replace("[", "").replace("]", ""));
					}
					break;
				case SESSION_PARAM:
					if (request != null) {
						SessionParam pSessionParam = pSessionParams.get(0);
						Object param = request.getSession().getAttribute(pSessionParam.getName());
						if (pSessionParam.getProperties().isEmpty()) {
							path = path.concat(String.valueOf(param));
						}
						for (DisplayProperty pSessionParamProp : pSessionParam.getProperties()) {
							if (param != null) {
								path = path.concat(String.valueOf(ReflectionHelper.getField(param, pSessionParamProp.getName())));
							}
						}
					}
					break;
			}
		}
		else {
			path = path.concat("jheat-log");
		}
		return path.concat(".log");
	}
	/**
	 * Names come from fixed text rather than from the authenticator: SECTION gives default.log and
	 * MAPPING or MAPPING_TYPE give authenticator.log, with jheat-log.log when authenticator is
	 * null.
	 */
	public static String getLogFile(String basePath, JHeatLogDivisionEnum div, 
			List<JHeatLogDivisionEnum> folderDivisions, Authenticator authenticator, 
			HttpServletRequest request, List<SessionParam> pSessionParams) throws IOException {
		String path = getLogPath(basePath, folderDivisions, authenticator, request, pSessionParams);
		if (div != null && !div.equals(JHeatLogDivisionEnum.NONE)) {
			switch (div) {
				case SECTION:
					if (authenticator == null) {
						path = path.concat("jheat-log");
					} 
					else {
						path = path.concat("default");
					}
					break;
				case MAPPING:
				case MAPPING_TYPE:
					if (authenticator == null) {
						path = path.concat("jheat-log");
					} 
					else {
						path = path.concat("authenticator");
					}
					break;
				case DATE:
				case FULL_DATE:
					SimpleDateFormat dateFormatter = 
							new SimpleDateFormat("yyyy-MM-dd");
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case TIME:
				case FULL_TIME:
					dateFormatter = 
						new SimpleDateFormat("HH-mm");
					path = path.concat(dateFormatter.format(new Date()));
					break;
				case CLASS:
					if (authenticator == null) {
						path = path.concat(JHeatLog.class.getName());
					} 
					else {
						path = path.concat(authenticator.getKlass().getCanonicalName().replace("[", "").replace("]", ""));
					}
					break;
				case CLASSNAME:
					if (authenticator == null) {
						// With no authenticator, CLASSNAME uses JHeatLog's fully qualified name,
						// the same text CLASS uses.
						path = path.concat(JHeatLog.class.getName());
					} 
					else {
						path = path.concat(authenticator.getKlass().getSimpleName().replace("[", "").replace("]", ""));
					}
					break;
				case SESSION_PARAM:
					if (request != null) {
						SessionParam pSessionParam = pSessionParams.get(0);
						Object param = request.getSession().getAttribute(pSessionParam.getName());
						if (pSessionParam.getProperties().isEmpty()) {
							path = path.concat(String.valueOf(param));
						}
						for (DisplayProperty pSessionParamProp : pSessionParam.getProperties()) {
							if (param != null) {
								path = path.concat(String.valueOf(ReflectionHelper.getField(param, pSessionParamProp.getName())));
							}
						}
					}
					break;
			}
		}
		else {
			path = path.concat("jheat-log");
		}
		return path.concat(".log");
	}
	
	/**
	 * Wraps the name in a File, which becomes the cache key, so a different path string for the
	 * same file gets its own stream.
	 */
	public  static PrintStream getWriter(String fileName, boolean isReopen) throws FileNotFoundException {
		return getWriter(new File(fileName), isReopen);
	}

	/**
	 * Returns the cached stream for the file, creating and storing one on first use; isReopen
	 * forces a new stream that replaces the cached entry.
	 */
	public static PrintStream getWriter(File file, boolean isReopen) throws FileNotFoundException {
		PrintStream os = fileWriters.get(file);
		if (isReopen || os == null) {
			// createWriter opens in append mode, so reopening continues the existing file instead
			// of truncating it.
			os = createWriter(file);
			fileWriters.put(file, os);
		}
		return os;
	}

	/**
	 * Opens the file for appending, creating it if absent; if that fails while the parent folder
	 * is missing, the folders are created and the open is tried once more.
	 */
	public static PrintStream createWriter(File file) throws FileNotFoundException {
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(file, true);
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException also covers a path that is a folder or can't be written; with
			// an existing parent those cases rethrow the original exception.
			File parentDir = file.getParentFile();	
			if (parentDir != null) {
				if(!parentDir.exists()) {
					// mkdirs creates every missing folder in the chain; if it returns false the
					// first error is rethrown, and a failure of the retried open propagates as its
					// own exception.
					if(parentDir.mkdirs()) {
						os = new FileOutputStream(file, true);
					} 
					else {
						throw e;
					}
				}
				else {
					throw e;	
				}
			}
			else {
				// A bare file name has no parent part, so there is nothing to create.
				throw e;
			}
		}
		// With auto-flush, PrintStream flushes the buffer on each println, byte-array write or
		// newline, so lines reach the file promptly despite the BufferedOutputStream.
		PrintStream out = new PrintStream(new BufferedOutputStream(os), true);
		return out;
	}
	
}
