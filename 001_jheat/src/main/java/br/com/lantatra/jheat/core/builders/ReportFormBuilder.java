package br.com.lantatra.jheat.core.builders;

import br.com.lantatra.jheat.core.utils.FileUtils;
import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.IncludeTag;
import br.com.lantatra.jheat.xml.entity.InnerHTML;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.enums.Scope;
import br.com.lantatra.jheat.xml.flow.CollectionParam;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.StepParam;
import br.com.lantatra.jheat.xml.report.Report;
import br.com.lantatra.jheat.xml.report.ReportGraphic;
import br.com.lantatra.jheat.xml.report.ReportReturn;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.Accessable;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Return;
import br.com.lantatra.jheat.xml.service.SelectParam;
import br.com.lantatra.jheat.xml.service.SessionParam;
import br.com.lantatra.jheat.xml.service.UpdateParam;
import br.com.lantatra.jheat.xml.updatetype.UpdateProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Classe responsável por gerar os JSP da primeira parte dos relatórios, a parte em que pedem os parâmetros.
 * 
 */
public class ReportFormBuilder extends ServiceBuilder {
	
	/**
	 * Chave de arquivo para o nome do relatório.
	 */
	private final String FILE_KEY_REPORT_NAME = "REPORT_NAME";

	/**
	 * Chave de arquivo para o retorno do relatório.
	 */
	private final String FILE_KEY_REPORT_RETURN = "REPORT_RETURN";

	/**
	 * Chave de arquivo para o botão de relatório.
	 */
	private final String FILE_KEY_PERFORM_BUTTON = "PERFORM_BUTTON";

	/**
	 * Chave de arquivo para os formulários.
	 */
	private final String FILE_KEY_FORM_SECTIONAL = "SECTIONAL";


	/**
	 * Recebe uma configuração única de relatórios e monta os formulário de parâmetros do relatório.
	 * 
	 * @param con configuração do JHeat.
	 */
	public ReportFormBuilder(JHeatConfiguration con) {
		super(con);
	}


	/**
	 * Constrói a camada de visão dos relatórios.
	 */
	@Override
	public void buildView() throws Exception  {

		Map<String, String> strings = new HashMap<String, String>();
		Collection<Report> reports = getConfiguration().getReports().values();

		for (Report report : reports) {
			// The map is reused for every report, and each key is set again before the file is
			// written.
			strings.clear();
			strings.put(FILE_KEY_REPORT_NAME, report.getDisplayName());
			strings.put("FORM_SERVICE", buildReport(report));
			strings.put(FILE_KEY_REPORT_RETURN, defReportReturn(report));
			strings.put(FILE_KEY_PERFORM_BUTTON, buildPerformButton(report));
			strings.put("SUBMIT",buildFormSubmit(report));
			strings.put(FILE_KEY_FORM_SECTIONAL, report.getName());
			strings.put("ENCTYPE", enctypeToForm(report));
			strings.put("JAVA_SCRIPT", putJavaScript(report));
			// Fills the shared ReportForm.jsp template into one file per report, named name +
			// discriminator + "ReportForm.jsp".
			FileUtils.putStrings(strings, 
					getFileNameFromTemplate("/view/jsp/reports/" + "ReportForm.jsp"), 
					getFileNameFromTemplate("/view/jsp/reports/" + report.getName() + report.getDiscriminator() + "ReportForm.jsp"));


			// Ajax reports get a separate Report.jsp for the return, while defReportReturn puts
			// only a placeholder div in the form.
			if (report.hasResponseByAjax()){
				createTemplate(getFileNameFromTemplate("/view/jsp/reports/" + report.getName() + report.getDiscriminator() + "Report.jsp"), 
						buildReportReturn(report));
			}
		}
	}

	/**
	 * Checa se algum parâmetro espera um arquivo(FILE) para que o formulário possa ser configurado corretamente para o upload.
	 */
	private String enctypeToForm(Report report) {

		// Returns as soon as any FILE property appears, because one file field makes the whole
		// form multipart. No params gives an empty string.
		for(AbstractType type : report.getParams()){
			PropertyType pt = null;
			if(StepParam.class.isInstance(type)){
				pt = ((StepParam) type).getPropertyType();
			}else if(UpdateParam.class.isInstance(type)){

				for(AbstractType uType : ((UpdateParam) type).getParams()){

					if(UpdateProperty.class.isInstance(uType) && !PropertyType.FILE.equals(pt)){
						pt = ((UpdateProperty) uType).getPropertyType();
					}
				}
			}

			if(pt != null && PropertyType.FILE.equals(pt)){
				return " enctype=\"multipart/form-data\"";
			}
		}

		return "";
	}

	private String buildFormSubmit(Report report) {
		if(report.hasResponseByAjax()){
			// Blocks the normal submit, so pressing Enter does not post the form; the button calls
			// execute() instead.
			return  "onsubmit=\"return false;\"";
		}   
		return "";
	}



	private String putJavaScript(Report report) {

		StringBuilder javaScript = new StringBuilder();

		// Zero or negative adds no timers. Otherwise execute and the keep-alive call both repeat
		// at the same interval.
		if(report.getUpdateFreq() > 0){
			javaScript.append("\n\n\t<script type=\"text/javascript\">");
			javaScript.append("\n\t\t new PeriodicalExecuter(");
			javaScript.append("execute, "+report.getUpdateFreq()+");");
			javaScript.append("\n\t</script>");

			//manda uma mensagem periódica para o servidor, mantendo a sessão ativa
			javaScript.append("\n\n\t<script type=\"text/javascript\">");
			javaScript.append("\n\t\t\tnew PeriodicalExecuter(JHeat.stayAliveServer, "+report.getUpdateFreq()+");");
			javaScript.append("\n\t</script>");
		}

		if(report.isAutoUpdate()){
			// Runs execute() once on page load.
			getScriptUpdater(report, javaScript);
		}
		return javaScript.toString();
	}


	/**
	 * Coloca o javaScript que executa o relatório ao carregar a página.
	 * @param report
	 * @param formItens
	 */
	private void getScriptUpdater(Report report, StringBuilder formItens){

		formItens.append("\n\n\t<script type=\"text/javascript\">");
		formItens.append("\n\t\t execute();");
		formItens.append("\n\t</script>");
	}


	/**
	 * Construtor dos parâmetros do relatório.
	 * 
	 * @param report relatório analisado.
	 * @return parâmetros do relatório.
	 */
	private String buildReport(Report report){

		// Runs before anything is appended to formItens below.
		resetBuilders();

		// Starts empty, so add(getOrder(), item) needs each order to be at most the number of
		// items already added, or it throws IndexOutOfBoundsException. Adding at an occupied index
		// shifts the later items right.
		List<String> listParams = new ArrayList<String>(report.getParams().size());
		
		for (Displayable displayable : report.getDisplayables()) {
			String item = "";
			String restriction;
			boolean hasRestriction = false;
			if(Accessable.class.isInstance(displayable)){	

				Accessable propertyAccess = (Accessable) displayable;
				AccessRestriction accessRestriction = propertyAccess.getAccessRestriction(AccessType.EDIT);

				if (accessRestriction != null) {
					restriction = accessRestriction.getRestriction("object");
					restriction = "<c:if test=\"${"+restriction+"}\">\n";
					item += restriction;
					hasRestriction = true;
				}
			}
			Class<? extends Displayable> displayableClass = displayable.getClass();

			// The check is reversed: it matches when the runtime class is StepParam or one of its
			// supertypes. Subclasses fall through and keep their slot with only the restriction
			// wrapper, or an empty string.
			if (displayableClass.isAssignableFrom(StepParam.class)){
				item += appendStepParam((StepParam) displayable);

			} else if (displayableClass.isAssignableFrom(SelectParam.class)) {
				item += appendSelectParam((SelectParam) displayable);

			} else if (displayableClass.isAssignableFrom(CollectionParam.class)){
				item += appendCollectionParam((CollectionParam) displayable);

			} else if (displayableClass.isAssignableFrom(InnerHTML.class)){
				item += appendInnerHTML((InnerHTML) displayable);

			} else if (displayableClass.isAssignableFrom(IncludeTag.class)){
				item += appendIncludeTag((IncludeTag) displayable);

			}

			if (hasRestriction) {				
				item += "</c:if>\n";
			}

			listParams.add(displayable.getOrder(), item);
		}

		for(SessionParam sessionParam : report.getSessionParams()) {
			String item = "";
			AccessRestriction restrictionAc;
			String restriction;
			boolean hasRestriction = false;
			if(Accessable.class.isInstance(sessionParam)){	

				// READ restriction wins, and EDIT is the fallback. Either one wraps the item in a
				// c:if on "object".
				restrictionAc = sessionParam.getAccessRestriction(AccessType.READ);
				if(restrictionAc == null){
					restrictionAc = sessionParam.getAccessRestriction(AccessType.EDIT);
				}
				if (restrictionAc != null) {
					restriction = restrictionAc.getRestriction("object");
					restriction = "<c:if test=\"${"+restriction+"}\">\n";
					item += restriction;
					hasRestriction = true;
				}
			}
			item += appendSessionParam(sessionParam, report, true);
			
			if (hasRestriction) {				
				item += "</c:if>\n";
			}

			// set() replaces an existing slot, so every session param's order must match a slot a
			// displayable already filled. An order at or past the list size throws.
			listParams.set(sessionParam.getOrder(), item);
		}
		
		for(String string : listParams) {
			formItens.append(string);
		}

		return formItens.toString();
	}

	/**
	 * Função que constrói o botão para executar o relatório.
	 * 
	 * @param report relatório em questão.
	 * @return string contendo o botão.
	 */
	private String buildPerformButton(Report report) {
		String text = "<bean:message key=\"pageOptions.report\"/>";

		if(report.hasResponseByAjax()){
			String string =  "<button name=\"reportexecute\" type=\"button\" onclick=\"execute();\">"+text+"</button>";
			string += javaScriptExecute(report);
			return string;
		}

		return "<button name=\"reportexecute\" type=\"submit\" class=\"actionButton\">"+text+"</button>";
	}

	private String javaScriptExecute (Report report){
		boolean hasParam = false;
		StringBuffer fBuffer = new StringBuffer("\n<script type=\"text/javascript\">");
		fBuffer.append("\n\tfunction execute() {");
		fBuffer.append("\n\t\tJHeat.sendFormTo(");

		StringBuffer arrayBuffer = new StringBuffer();
		arrayBuffer.append("new Array(");
		for(AbstractType param : report.getParams()){

			// Sends only user-entered values: no session params, no UpdateParam, and StepParams
			// only in USER scope.
			if(!Flow.SessionParamImpl.class.isInstance(param) && (!param.getClass().isAssignableFrom(StepParam.class) || ((StepParam) param).getScope().equals(Scope.USER))
					&& !UpdateParam.class.isInstance(param)){

				hasParam = true;
				arrayBuffer.append("'"+param.getName()+"',");
			}
		}
		// Drops the trailing comma. With params a and b the text becomes "new Array('a','b'),".
		// With none, it cuts the "(" instead, but hasParam is false and the text is discarded.
		arrayBuffer.deleteCharAt(arrayBuffer.length() - 1);
		arrayBuffer.append(")"+",");
		String arrayContent ="new Array()"+",";
		if(hasParam){
			arrayContent = arrayBuffer.toString();
		}
		// ${sectionName} is left for JSP EL to resolve when the page renders.
		fBuffer.append(arrayContent+ "'"+"/JHeatReportAction.do"+"?action=process&sectionName=${sectionName}&reportName="+ report.getName());

		fBuffer.append("', '" + report.getReturn().getName()+"');");
		fBuffer.append("\n\t}\n</script>");
		return fBuffer.toString();
	}

	/**
	 * Se o relatório for responder via ajax ou é um relatório que atualiza automaticamente(auto update) então não É NECESSÁRIO colocar a resposta do retorno no formulário(form),
	 * no caso um jsp, já que a mesma possui seu próprio jsp. Então, coloca-se como valor no arquivo(ReportForm.jsp) de saída 
	 * apenas a descrição da div que vai receber a resposta via ajax. Ou seja, a string gerada por esse método aqui será a substituida 
	 * pela string REPORT_RETURN, que é uma chave de um HashMap para setar os valores em um arquivo.
	 * Se o relatório não for de retorno via ajax e não realizar uma busca
	 * contínua então, a resposta tem que ser colocada na própria página, ou seja no jsp do formulário.
	 * 
	 * @param report
	 * @return string que será colocado como valor para a chave REPORT_RETURN no arquivo de saída.
	 */
	private String defReportReturn(Report report) {
		// Only reports that are neither Ajax nor auto-updating render the return inline. Otherwise
		// an empty div with id "view" plus the return name receives it.
		if(!report.hasResponseByAjax() && !report.isAutoUpdate()){
			return buildReportReturn(report);
		}
		return "<div id=\"view"+report.getReturn().getName()+"\"> </div>";
	}


	/**
	 * Configura uma página de resposta de relatório a partir do que o usuário configurou em {@link Report}.
	 * 
	 * @param report relatório proposto.
	 * @return configuração do jsp.
	 */
	private String buildReportReturn (Report report) {

		Return reportReturn = report.getReturn();

		// The block renders only when a request attribute named after the return exists.
		String reportReturnHTML = "\n<logic:present scope=\"request\" name=\""+reportReturn.getName()+"\">";
		if (ReportGraphic.class.isInstance(reportReturn)) {
			reportReturnHTML += ((ReportGraphic) reportReturn).getGraphicHtml(report);
		} else {
			reportReturnHTML += appendSessionParam(((ReportReturn) reportReturn).getInternal(), report, false);
		}
		reportReturnHTML += "\n</logic:present>";	

		Set<String> parameters = new HashSet<String>();
		Set<String> sessionParams = new HashSet<String>();
		Authenticator auth = report.getConfiguration().getAuthenticator();

		if (auth != null) {
			for (String key : auth.getSessionProperties().keySet()) {
				sessionParams.add(key);
			}
		}
		
		parameters.add(reportReturn.getName());
		
		for (AbstractType type : report.getParams()) {
			if (!sessionParams.contains(type.getName()) && StepParam.class.isInstance(type)) {
				StepParam param = (StepParam) type;
				
				if (Scope.SESSION.equals(param.getScope())) {
					parameters.add(param.getName());
				}
			}
		}
		return reportReturnHTML;
	}
}
