package br.com.lantatra.jheat.xml.entity;

import br.com.lantatra.jheat.xml.authenticator.Role;
import br.com.lantatra.jheat.xml.authenticator.RoleProcessor;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.log.JHeatLog;

import java.util.List;

/**
 * Define um sectional na aplicação
 */
public interface Sectional extends Displayable, Describable {

	/**
	 * @return O nome, ou id, do sectional.
	 */
	public String getName();
	
	/**
	 * Readable label of the sectional, as opposed to the identifiers returned by getName and
	 * getId.
	 */
	public String getDisplayName();

	/**
	 * @return Uma lista contendo o nome das seções que possuem acesso à esse sectional.
	 */
	public List<String> getSections();

	/**
	 * @return O link para a página do sectional, contendo todo o caminho necessário.
	 */
	public String getLink();
	
	/**
	 * Verifica se o sectional possui roles específicas assinaladas.
	 */
	public boolean hasSpecificRoles();

	/**
	 * Verifica se o sectional possui uma role especificada, dentre suas roles específicas.
	 */
	public boolean hasRole(String rolename);

	/**
	 * @return Uma lista contendo o nome das roles que possuem acesso à esse sectional.
	 */
	public List<String> getRoles();

	/**
	 * @return Se o sectional possui um link global.
	 */
	public boolean isGlobalLink();

	/**
	 * Obtém a role processor.
	 */
	public RoleProcessor getRoleProcessor();

	/**
	 * Toma uma role específica do sectional.
	 */
	public Role getRoleSectional(String group);

	/**
	 * Obtém o correspondete no xml ao system-log do sistema.
	 */
	public JHeatLog getLogSystem();
	
	/**
	 * @return Se possui configuração de log.
	 */
	public boolean hasLogSystem();

	/**
	 * @return O id do sectional.
	 */
	public String getId();

	/**
	 * @return O tipo do sectional.
	 */
	public String getTypeSectional();
		
}
