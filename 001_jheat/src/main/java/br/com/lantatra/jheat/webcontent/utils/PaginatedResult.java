package br.com.lantatra.jheat.webcontent.utils;

import java.util.List;

import org.displaytag.pagination.PaginatedList;
import org.displaytag.properties.SortOrderEnum;

/**
 * Paginador em memoria para as tabelas do DisplayTag: pagina uma lista ja carregada (o retorno de
 * um report), como Paginated faz com a busca no banco.
 */
public class PaginatedResult implements PaginatedList {

	private List list;
	private int pageSize;
	private int pageNumber;

	/**
	 * defaultSort is the table's defaultsort column, applied by the generated display:table tag;
	 * the list keeps the order it is given in.
	 */
	public PaginatedResult(List list, int pageSize, int defaultSort) {
		this.list = list;
		this.pageSize = pageSize;
		this.pageNumber = 1;
	}

	public void setPageNum(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	/**
	 * Pages are 1-based; a page past the end gives an empty list.
	 */
	public List getList() {
		int first = Math.min((pageNumber - 1) * pageSize, list.size());
		return list.subList(first, Math.min(first + pageSize, list.size()));
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public int getObjectsPerPage() {
		return pageSize;
	}

	public int getFullListSize() {
		return list.size();
	}

	public String getSortCriterion() {
		return null;
	}

	public SortOrderEnum getSortDirection() {
		return SortOrderEnum.ASCENDING;
	}

	public String getSearchId() {
		return null;
	}
}
