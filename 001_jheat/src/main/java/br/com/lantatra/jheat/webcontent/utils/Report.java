package br.com.lantatra.jheat.webcontent.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Classe que modela um relatório para impressão.
 * Relatórios podem ser em PDF ou em HTML.
 */
public class Report {

	/**
	 * Enum que representa o tipo de relatório do sistema.
	 */
	public static enum ReportType {

		HTML,
		PDF,
		NOT_DEFINED;

		/**
		 * Retorna o ReportType do tipo passado. Se não existe um ReportType correspondente ao parâmetro, retorna NOT_DEFINED.
		 * @param tipo Tipo do ReportType a ser procurado.
		 * @return ReportType de acordo com o tipo passado.
		 */
		public static ReportType get(String tipo) {
			// Matches the constant name case-insensitively, so "pdf" gives PDF. Null or any other
			// text gives NOT_DEFINED.
			if(HTML.toString().equalsIgnoreCase(tipo)){
				return HTML;
			}
			else if(PDF.toString().equalsIgnoreCase(tipo)){
				return PDF;
			}
			return NOT_DEFINED;
        }
	}

	/**
	 * Caminho do arquivo do relatório.
	 */
    private String resourcePath;
    /**
	 * Data Source com as informações do relatório.
	 */
	private List<Object> dataSource;
	/**
	 * Objeto para passar parâmetros para o relatório.
	 */
	private Map<String, Object> parametros;

	/**
	 * Leaves path, data source and parameters null.
	 */
	public Report(){}

	/**
	 * Construtor do Relatório do sistema.
	 * @param resourcePath Caminho do relatório.
	 * @param dataSource Data Source do relatório.
	 */
	public Report(String resourcePath, List<Object> dataSource){
		this();
		this.resourcePath = resourcePath;
		this.dataSource = dataSource;
	}

	/**
	 * Construtor do Relatório do sistema.
	 * @param resourcePath Caminho do relatório.
	 * @param dataSource Data Source do relatório.
	 * @param parametros Parâmetros do relatório.
	 */
	public Report(String resourcePath, List<Object> dataSource, Map<String, Object> parametros){
		// The given map is kept, not copied, so putParameter later writes into the caller's map.
		this(resourcePath, dataSource);
		this.parametros = parametros;
	}

	/**
	 * Retorna o DataSource do relatório.
	 * @return DataSource do relatório
	 */
	public List<Object> getDataSource(){
		// Returned as stored. It is null after the no-argument constructor until set.
		return dataSource;
	}

	/**
	 * Seta o DataSource do relatório.
	 * @param dataSource DataSource a ser setado.
	 */
	public void setDataSource(List<Object> dataSource){
		this.dataSource = dataSource;
	}

	/**
	 * Retorna o caminho do relatório (path).
	 * @return Caminho do relatório.
	 */
	public String getResourcePath(){
		return resourcePath;
	}

	/**
	 * Seta o caminho do relatório (path).
	 * @param resourcePath Caminho do relatório a ser setado.
	 */
	public void setResourcePath(String resourcePath){
		this.resourcePath = resourcePath;
	}

	/**
	 * Insere um parâmetro no relatório para impressão.
	 * @param nome Nome do parâmetro.
	 * @param valor Valor do parâmetro.
	 */
	public void putParameter(String nome, Object valor){
		// The map is created on the first put, so getParameters returns null until then unless one
		// was passed in. Putting the same name twice keeps the last value.
		if(parametros == null){
			parametros = new HashMap<String, Object>();
		}
		parametros.put(nome, valor);
	}

	/**
	 * Retorna o objeto Map que contém os parâmetros do relatório.
	 * @return Parâmetros do relatório.
	 */
	public Map  getParameters(){
		// Returns a raw Map that may be null.
		return parametros;
	}

}
