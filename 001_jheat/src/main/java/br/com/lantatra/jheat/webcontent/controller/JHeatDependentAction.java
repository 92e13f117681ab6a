/*
 * Provides create and update for mapped classes that belong to an owner object through a ManyToOne
 * relation, on top of the generic CRUD action. returnFormFields and retrieveManyToOneValues fill
 * request attributes for the form: the owner relation loads the owner from the idOwner and
 * ownerClass parameters and exposes it as "owner", sometimes replaced by one of its fields named
 * in ownerCollectionName, while other relations get ordered, restricted option lists. save picks
 * insert or update rules from the session, checks the form token, fills and saves the object,
 * clears master-detail session data, and returnToOwnerDetails forwards to the owner's details
 * page. The shared searchAgent has its parameters cleared before each query so filters from one
 * relation do not carry into the next.
 */
package br.com.lantatra.jheat.webcontent.controller;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.authenticator.RoleAction;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.Collection;
import br.com.lantatra.jheat.xml.entity.ManyToOne;
import br.com.lantatra.jheat.xml.log.JHeatLogActionEnum;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.molecular.HibernateUtil;
import br.com.lantatra.molecular.parameter.OrderBy;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.FlushMode;

/**
 * Classe que implementa as operações CRUD para as classes com Mapeamento do JHeat.
 * 
 */
public class JHeatDependentAction extends AbstractCRUDJHeatAction {
    
    /**
     * Request parameter with the owner's numeric id.
     */
    public static final String ID_OWNER = "idOwner";
    
    /**
     * Request attribute under which the loaded owner, or the field navigated to from it, is
     * exposed to the page.
     */
    public static final String OWNER = "owner";
    
    /**
     * Request parameter holding a dotted path; the text before the last dot names the field of the
     * owner to expose instead of the owner itself.
     */
    public static final String OWNERCOLLECTION = "ownerCollectionName";
    
    /**
     * Preenche as requestAttributes necessarias para os combos  
     * dentro de seção detalhe. 
     */
	@Override
    public void returnFormFields(HttpServletRequest request) throws Exception {
        // The inherited form fields are filled first; this override then handles the relations
        // that depend on an owner.
        super.returnFormFields(request);
        
        // Parameters are cleared at the start of each relation so ordering and restrictions from
        // the previous query are not reused.
        for (ManyToOne manyToOne : this.getClassMapping(request).getManyToOnes().values()) {
            searchAgent.clearAllParameters();
            if (this.getClassMapping(request).dependsOf(manyToOne) || manyToOne.isNone() || manyToOne.isAutocomplete()) {
				
				// Only the owner relation loads an owner, and only when idOwner is present;
				// otherwise OWNER stays unset.
				if (!manyToOne.isNone() && this.getClassMapping(request).dependsOf(manyToOne)) {
					String idOwner = request.getParameter(ID_OWNER);
					if (idOwner != null) {
						String ownerClass = request.getParameter("ownerClass");
						ClassMapping ownerMapping = this.getConfiguration(request).getClassMapping(ownerClass);
						// Long.parseLong throws NumberFormatException on a non-numeric idOwner,
						// which propagates to the caller.
						Object owner = searchAgent.findById(Long.parseLong(idOwner), ownerMapping.
						        getKlass());
						
						Class klassDepends = ownerMapping.getKlass();
						ClassMapping mapping = getClassMapping(request);
						String depends = mapping.getDepends();
						if (!StringUtils.isEmpty(depends)){
						    klassDepends = ReflectionHelper.getFieldType(mapping.getKlass(), depends);
						}
						// When the mapping's depends field type is not the owner class or a
						// subclass of it, the owner is replaced by one of its fields. Example:
						// ownerCollectionName "address.items" has its last dot at 7, so the
						// "address" field of the owner is used; "items" has no dot and the owner
						// is kept.
						if(!ownerMapping.getKlass().isAssignableFrom(klassDepends)){
						    String ownerCollectionName = request.getParameter(OWNERCOLLECTION);
						    int indexOwnerField = (!StringUtils.isEmpty(ownerCollectionName)) ? ownerCollectionName.lastIndexOf(".") : -1;
						    
						    if(indexOwnerField > -1) {
						        
						        
						        owner = ReflectionHelper.getField(owner, ownerCollectionName.substring(0, ownerCollectionName.lastIndexOf(".")));
						    }
						}
							
						request.setAttribute(OWNER, owner);
					}
				}
				
				continue;
            }

            // Without a configured order, options are sorted by the relation's default property.
            if (manyToOne.getPropertiesOrder().isEmpty()) {
                searchAgent.addParameter(new OrderBy(manyToOne.getDefaultProperty().getName()));
            }
            
            for (ParameterInterface parameter : manyToOne.getParametersRestrictions(request)) {
            	searchAgent.addParameter(parameter);
            }
            
            // The list is stored under the relation name plus "Objects", for example "city"
            // becomes "cityObjects".
            request.setAttribute(manyToOne.getName() + "Objects", searchAgent.find(manyToOne.getKlass()));
            
        }
        
        
    }
    
    
    
    /**
     * Completes all ManyToOne properties with JavaBeans from the database.
     * @param request
     * @throws Exception
     */
	@Override
	protected void retrieveManyToOneValues(HttpServletRequest request) throws Exception, ClassNotFoundException {

        for (ManyToOne manyToOne : this.getClassMapping(request).getManyToOnes().values()) {
			searchAgent.clearAllParameters();
            String parameterName = manyToOne.getName();
            
            
            if (!this.getClassMapping(request).dependsOf(manyToOne)){
            	
            	if (manyToOne.isAutocomplete()) {
            		continue;
            	}
            	
            	String listName = this.getPropertyName(parameterName);

            	// Counted right after the parameters were cleared, so the count covers every
            	// stored row, not only those matching the relation's restrictions.
            	int numberObjects = this.searchAgent.resultCount(manyToOne.getKlass());

            	// An empty table for a required relation makes the form impossible to fill, so the
            	// request fails with a message naming the relation.
            	if (numberObjects == 0 && manyToOne.isNotNull()) {
            		throw new JHeatException("Não existe nenhum(a) " + manyToOne.getDisplayName() + " cadastrado(a).");
            	}

            	if (!manyToOne.isAutocomplete()) {
            		if (manyToOne.getPropertiesOrder().isEmpty()) {
            			this.searchAgent.addParameter(new OrderBy(manyToOne.getDefaultProperty().getName()));
            		}

            		for (ParameterInterface parameter: manyToOne.getParametersRestrictions(request)){
            			searchAgent.addParameter(parameter);
            		}
                
            		Iterator objects = this.searchAgent.find(manyToOne.getKlass());
                
            		request.setAttribute(listName + "Objects", objects);
            	}
            }else{
            	// Unlike returnFormFields, the owner relation here requires both idOwner and
            	// ownerClass; a blank or whitespace-only value throws.
            	String idOwner = request.getParameter("idOwner");
                String ownerClass = request.getParameter("ownerClass");
                
                if (StringUtils.isEmpty(StringUtils.trim(idOwner)) || StringUtils.isEmpty(StringUtils.trim(ownerClass))) {
                	throw new Exception("Owner " + manyToOne.getName() + "is missing.");
                }
                
                ClassMapping ownerMapping = this.getConfiguration(request).getClassMapping(ownerClass);
                Object owner = searchAgent.findById(Long.parseLong(idOwner), ownerMapping.getKlass());
                
                
                Class klassDepends = ownerMapping.getKlass();
                ClassMapping mapping = getClassMapping(request);
				String depends = mapping.getDepends();
				if (!StringUtils.isEmpty(depends)){
				    klassDepends = ReflectionHelper.getFieldType(mapping.getKlass(), depends);
				}
				// Same navigation as in returnFormFields: a dotted ownerCollectionName swaps the
				// owner for the field named before its last dot.
				if(!ownerMapping.getKlass().isAssignableFrom(klassDepends)){
				    String ownerCollectionName = request.getParameter(OWNERCOLLECTION);
				    int indexOwnerField = !StringUtils.isEmpty(ownerCollectionName) ? ownerCollectionName.lastIndexOf(".") : -1;
				    
				    if(indexOwnerField > -1) {
				        owner = ReflectionHelper.getField(owner, ownerCollectionName.substring(0, ownerCollectionName.lastIndexOf(".")));
				    }
				}
					
				request.setAttribute(OWNER, owner);
            	
            }
                       
            // Only autocomplete owner relations reach this point; the typed value is copied from
            // the parameter to an attribute so the form shows it again, and a missing parameter is
            // skipped.
            if (manyToOne.isAutocomplete()) {
            	
            	parameterName = this.getPropertyName(parameterName);
            	if (request.getParameter(parameterName) == null) {
            		continue;
            	}else{
            		request.setAttribute(parameterName, request.getParameter(parameterName));
            	}
            	
            }
            
            
        }
        
    }
    /**
     * Ação de salvar os dados do formulário de uma classe dependente.
     * @param mapping 
     * @param form 
     * @param request
     * @param response
     * @return Programa redirecionado para o formulário em caso de erro ou para a página de detalhes em caso de sucesso.
     * @throws Exception
     */
    @RoleAction("write")
    public ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        
    	// Declared outside the try so the catch block can use them to log and re-show the form.
    	ClassMapping classMapping = null;
        String sectionName = null;
        Object object = null;
        
        try {
            actionMsg.clear();
            
            HibernateUtil.incrementNumberRequests();
            
            classMapping = this.getClassMapping(request);
            
            sectionName = this.getSectionName(request);
            
            String actionForm = ((String) request.getSession().getAttribute("actionForm"));
            JHeatLogActionEnum saveAction = JHeatLogActionEnum.INFORMATION;

            
            // The session's "actionForm" selects insert or update restrictions and access flags;
            // any other value leaves saveAction as INFORMATION and sets no flags.
            if ((actionForm != null) && (actionForm.equals(ACTION_INSERT))) {
                this.retrievePropertiesRestrictions(request, classMapping, AccessType.INSERT,"",false, false);
                
                request.setAttribute(ACCESS_INSERT, true);
                
                request.setAttribute(ACCESS_EDIT, false);
                saveAction = JHeatLogActionEnum.CRUD_INSERT;
                
            } else if ((actionForm != null) && (actionForm.equals(ACTION_UPDATE))) {
                this.retrievePropertiesRestrictions(request, classMapping, AccessType.EDIT,"",false, false);
                
                request.setAttribute(ACCESS_INSERT, false);
                
                request.setAttribute(ACCESS_EDIT, true);
                saveAction = JHeatLogActionEnum.CRUD_UPDATE;
            }
            
            // An invalid token, such as a repeated submission, clears master-detail and
            // many-to-many session data and shows the list again without saving.
            if (!this.isTokenValid(request)) {
                for (Collection collection : classMapping.getCollections().values()) {
                    if (collection.isMasterDetail()) {
                        this.cleanUpTheSession(request, collection);
                    }
                }
                
                this.cleanAllSessionOfManyToMany(request, classMapping);
                
                return mapping.findForward(this.getForward(request, sectionName, "ListAgain"));
            }
            
            this.retrieveCombos(request);
            
            Map<AbstractType,Map<Object, Object>> propertyChangesMap = new HashMap<AbstractType, Map<Object,Object>>();
            
            // Filling and saving are attempted only if loading the combos added no messages.
            if (actionMsg.isEmpty()) {
                
                object = this.fillObject(request, form, false, propertyChangesMap);
                
                request.setAttribute("fieldsError", fieldsError);
                
                // Messages raised while filling abort the save via an exception; the catch then
                // re-shows the form with those messages instead of the generic one.
                if (!actionMsg.isEmpty()) {
                    throw new JHeatException(actionMsg.get().next().toString());
                }
                
                this.saveObject(request, object);
            }
            
            this.retrieveSelectPropertyValues(request);
            this.retrieveEnumPropertyValues(request);
            this.mappingsRetrieveCombos.clear();
            
            // After a save, the session copies of master-detail collections and many-to-many
            // selections are discarded.
            for (Collection collection : classMapping.getCollections().values()) {                
                if (collection.isMasterDetail()) {
                    this.cleanUpTheSession(request, collection);
                    this.cleanAllSessionOfManyToMany(request, classMapping);
                }
            }
            
            
            
            this.registerLog(request, classMapping, "Class Mapping", "save", classMapping.getName(), "", "");
            // propertyChangesMap was filled by fillObject, so the log records which properties
            // changed.
            this.registerLog(classMapping, saveAction, "Saving of %class object successful.",
            		null, null, request, propertyChangesMap);
            return returnToOwnerDetails(mapping, sectionName, request, object);
        } catch (Exception e) {
          // The partially filled object is kept so the form can show what the user entered.
          request.setAttribute("object", object);
          
          // With COMMIT flush mode, the queries run below to rebuild combos no longer trigger an
          // automatic flush of the partly filled object.
          HibernateUtil.currentSession().setFlushMode(FlushMode.COMMIT);
          
          this.retrieveCombos(request);
          this.retrieveManyToOneValues(request);
          this.registerLog(request, classMapping, "Class Mapping", "save", classMapping.getName(), "", e.getMessage());
          this.registerLog(classMapping, JHeatLogActionEnum.CRUD_EXCEPTION, 
        		  "Exception occurred while saving a %class object.",
        		  null, e, request, null);
        	log.error(this.getClassLogMessage(request, e, classMapping));
          
          // The generic error is added only when no specific message explains the failure.
          if (actionMsg.isEmpty()) {
              super.includeErrorMessage(request, "errors.errorOnCompleteOperation");
          }
          
          return mapping.findForward(this.getForward(request, sectionName, "Form"));
          
        } finally {
            HibernateUtil.decrementNumberRequests();            
        }
    }
    
	/**
	 * Redireciona para os detalhes do dono quando a classe depende de um ManyToOne;
	 * caso contrário, para os detalhes do próprio objeto salvo.
	 * @param mapping
	 * @param sectionName
	 * @param request
	 * @param object
	 * @return
	 * @throws Exception
	 * @throws ClassNotFoundException
	 */
	private ActionForward returnToOwnerDetails(ActionMapping mapping,
			String sectionName, HttpServletRequest request, Object object)
			throws Exception, ClassNotFoundException {
		
		ManyToOne manyToOne;
		ClassMapping ownerMapping;

		for (Iterator manyToOneIt = this.getClassMapping(request).getManyToOnes().
      		values().iterator(); manyToOneIt.hasNext(); ) {
		manyToOne = (ManyToOne)manyToOneIt.next();
		
		if (this.getClassMapping(request).dependsOf(manyToOne)) {   
  			// Clearing the Hibernate session drops cached entities, so the owner is reloaded from
  			// the database.
  			HibernateUtil.currentSession().clear();
  			searchAgent.clearAllParameters();
  			
  			String ownerClass = request.getParameter("ownerClass");
  			ownerMapping = null;
  			Long idOwner = null;
  			// With ownerClass, the owner id comes from the parameter named after the relation;
  			// otherwise the className and id parameters identify it. new Long throws
  			// NumberFormatException when that parameter is missing or non-numeric.
  			if(!StringUtils.isEmpty(ownerClass)) {
  			    ownerMapping = this.getConfiguration(request).getClassMapping(ownerClass);
	  			this.retrieveCombos(request, ownerMapping, "");
	  			idOwner = new Long(request.getParameter(manyToOne.getName()));
	  			object = this.searchAgent.findById(idOwner, ownerMapping.getKlass());
  			} else {
  	  			String className = request.getParameter("className");
  	  			ownerMapping = this.getConfiguration(request).getClassMapping(className);
  	  			this.retrieveCombos(request, ownerMapping, "");
  	  			idOwner = new Long(request.getParameter("id"));
  	  			object = this.searchAgent.findById(idOwner, ownerMapping.getKlass());
  	  		}
  			
  			this.mappingsRetrieveCombos.clear();
  			if (object == null) {
  				throw new Exception("Owner is missing.");
  			}
  			
  			request.setAttribute("object", object);
  			// The forward name joins the owner mapping name, the section name and "Details", for
  			// example "Order" + "Main" gives "OrderMainDetails".
  			return mapping.findForward(ownerMapping.getName() + sectionName + "Details");
  		}
		}
		request.setAttribute("object", object);
		
		return mapping.findForward(this.getForward(request, sectionName, "Details"));
	}
    
    
    
}
