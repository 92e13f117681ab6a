package br.com.lantatra.jheat.core.builders;

import br.com.lantatra.jheat.core.ViewGenerator;
import br.com.lantatra.jheat.core.utils.FileUtils;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;

/**
 * Modelo para criação de formulários. 
 */
public abstract class FormBuilder extends ViewGenerator {

	/**
	 * These are template keys that subclasses fill in.
	 */
	protected final String FILE_KEY_FORM_SERVICE = "FORM_SERVICE";
	protected final String FILE_KEY_CANCEL_CLICK = "CANCEL_CLICK";
	
	/**
	 * This accumulates the HTML returned by getContent. resetBuilders discards it.
	 */
	protected StringBuilder formItens;

	/**
	 * Cria um novo {@link FormBuilder} definindo uma {@link JHeatConfiguration}.
	 * @param configuration instância criada pelo parsing xml.
	 */
	public FormBuilder(JHeatConfiguration configuration){
		super(configuration);
		// It is initialised here, so getContent never sees a null builder.
		resetBuilders();
	}
	
	protected void resetBuilders(){
		formItens = new StringBuilder();
	}
	
	/**
	 * Cria a página do formulário.
	 * @param targetUrl nome do arquivo que será criado
	 * @param pageContent componentes da página, presentes em na url para template das páginas
	 * @throws Exception
	 */
	protected final void createTemplate(String targetUrl, String pageContent) throws Exception{
		// The BlankPage.jsp template is written to targetUrl with PAGE_CONTENT set to pageContent.
		FileUtils.putKeyValue("PAGE_CONTENT", pageContent, getFileNameFromTemplate("/view/jsp/includes/BlankPage.jsp"), targetUrl);
	}
	
	/**
	 * Conteúdo do html gerado na construção do format.
	 * @return representação em html do conteúdo.
	 */
	public String getContent(){
		return formItens.toString();
	}
}
