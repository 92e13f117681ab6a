package br.com.lantatra.jheat.webcontent.utils;

import br.com.lantatra.molecular.SearchAgentInterface;

import java.util.List;

import org.displaytag.pagination.PaginatedList;
import org.displaytag.properties.SortOrderEnum;

/**
 * Classe paginadora para as tabelas do DisplayTag.
 */
public class Paginated implements PaginatedList {

    /**
	 * Agente de busca ao qual sera delegada a busca
	 */
	private SearchAgentInterface searchAgent;
	/**
	 * Classe da Molecula a ser paginada
	 */
	private Class klass;
	/**
	 * Quantidade de objetos por pagina.
	 */
    private int pageSize;
    /**
	 * Numero da pagina atual.
	 */
    private int pageNumber;
    /**
	 * Numero de objetos a serem listados.
	 */
    private int length = -1;    
    
    /**
	 * Construtor de Paginated.
	 * @param searchAgent Agente de busca ao qual serao delegadas as buscas da paginacao.
	 * @param klass Classe da Molecula a ser paginada.
	 * @param pageNumber Numero da pagina atual.
	 * @param pageSize Quantidade de objetos por pagina.
	 */
    public Paginated(SearchAgentInterface searchAgent, Class klass, int pageNumber, int pageSize){
        // Arguments are not checked; pageSize and pageNumber are used as given.
        this.searchAgent = searchAgent;
        this.klass = klass;
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
    }
 
    /**
	 * Retorna os objetos da pagina atual.
	 */    
    public List getList() {
        // Pages are 1-based: page 3 with 20 per page starts at offset 40. Page 0 would give a
        // negative offset.
        int firstResult = (pageNumber - 1) * pageSize;
        return searchAgent.list(klass, firstResult, pageSize);	
    }
    
    /**
	 * Retorna o numero da pagina atual.
	 */
    public int getPageNumber() {
        return pageNumber;    
    }
    
    /**
	 * Retorna a quantidade de objetos por pagina.
	 */
    public int getObjectsPerPage() {
        return pageSize;
    }
    
    /**
	 * Retorna o numero de objetos a serem listados.
	 */
    public int getFullListSize() {
        // length stays -1 until the first call, so the count runs once per instance and later
        // calls reuse it.
        if ( length == -1 ) {
        	searchAgent.removeParametersOrder();
        	length  = searchAgent.resultCount(klass);
        }
        return length;
    }
 
    /**
	 * Retorna o valor do criterio de ordenacao (nulo).
	 */
    public String getSortCriterion(){
        // There is no sort criterion and the direction is fixed to ascending, so ordering is not
        // driven through this list.
        return null;
    }
    
    /**
	 * Retorna forma de ordenacao (sempre ascendente).
	 */
    public SortOrderEnum getSortDirection(){
        return SortOrderEnum.ASCENDING;
    }
    
    /**
	 * Retorna id da busca (nulo).
	 */
    public String getSearchId() {
        return null;
    }
    
}
