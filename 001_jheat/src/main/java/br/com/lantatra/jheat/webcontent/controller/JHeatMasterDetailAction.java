/*
 * Struts actions that keep a master object's detail collection in the HTTP session while the
 * master form is being edited. Each action reads the collectionMapping parameter, turns
 * underscores into dots to get the collection's property path, finds that collection on the
 * master's ClassMapping and resolves the detail class's own mapping. The detail items live in the
 * session as a Map keyed by Long positions from 1; getCollection builds that map from the master
 * object the first time, and addObject and removeObject then change it. Every action ends by
 * forwarding to the collection path plus the master's name plus "MasterDetailForm".
 */
package br.com.lantatra.jheat.webcontent.controller;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.authenticator.RoleAction;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.Collection;
import br.com.lantatra.jheat.xml.entity.MappingProperty;
import br.com.lantatra.jheat.xml.log.JHeatLogActionEnum;
import br.com.lantatra.molecular.HibernateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.Transaction;

public class JHeatMasterDetailAction extends AbstractCRUDJHeatAction{

	@RoleAction("write")	
    public ActionForward loadExistentCollections(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
		// mapping1 ends up as the detail class's mapping, while mapping2 keeps the master mapping
		// so the forward name can still be built from it.
		ClassMapping mapping1 = null;
		ClassMapping mapping2 = null;
		// The parameter must be present, because replaceAll runs before the try block. For example
		// "address_phones" becomes the property path "address.phones", while the underscore form
		// stays the session key.
		String collectionName = request.getParameter("collectionMapping");
		String propertyCollection = collectionName.replaceAll("_", "."); 
		try {
			// Paired with the decrement in finally so the counter goes back down on every path.
			HibernateUtil.incrementNumberRequests();				
			
			mapping2 = getClassMapping(request);
			mapping1 = getClassMapping(request);
			
	        	Collection item = getJHeatCollection(mapping1, propertyCollection);
	        	
	        	if (item==null) {
				throw new JHeatException("Don't found Collection: " + propertyCollection);
	        	} 
	        	
	        	mapping1 = getConfiguration(request).getClassMapping(item.getKlass().getName());
	        	
	        	if (mapping1==null) {
	        		throw new JHeatException("Don't found ClassMapping: " + item.getKlass().getName());
	        	} 
			
			// When the session has no map under this key yet, getCollection copies the master's
			// current collection into a new numbered map and stores it.
			Map collection = getCollection(request, collectionName);
			
			if (collection == null) {
				setCollection(request, collectionName, new HashMap());
			}
			
			// Cleanup is run for the detail mapping, not the master, covering its many-to-many
			// data and each of its own master-detail collections.
			cleanAllSessionOfManyToMany(request, mapping1);
			
			for (Collection col: mapping1.getCollections().values() ) {
				if (col.isMasterDetail()) {
					cleanUpTheSession(request, col);
				}
			}
			
			setCollection(request, collectionName, collection);
			
			retrieveCombos(request, mapping1,"");
            // Emptied right after retrieveCombos so the entries it gathered do not stay on the
            // action instance for later requests.
            mappingsRetrieveCombos.clear();
			registerLog(request, mapping1, "Class Mapping", "loadExistentCollections", mapping1.getName(), "", "");
			registerLog(mapping1, JHeatLogActionEnum.CRUD_LOAD_COLLECTION, "addObject", null, null, request, null);
			
		} catch (Exception e) {
			registerLog(request, mapping1, "Class Mapping", "loadExistentCollections", mapping1 == null ? "" : mapping1.getName(), "", e.getMessage());
			registerLog(mapping1, JHeatLogActionEnum.CRUD_EXCEPTION, "Exception while loading existente collection", null, e, request, null);
			log.error(getClassLogMessage(request,e,mapping1));
            // Any failure is logged and shown as the generic "errors.general" message; the request
            // still forwards to the detail form.
            super.includeErrorMessage(request, "errors.general");                        
 		} finally{
			HibernateUtil.decrementNumberRequests();				
		}
		
		return mapping.findForward(propertyCollection + mapping2.getName() + "MasterDetailForm");
		
	}
	
	@Override
	protected void retrieveManyToOneValues(HttpServletRequest request) throws Exception, ClassNotFoundException {
		
		for (Collection collection : getClassMapping(request).getCollections().values()) {
			updateCollection(request, collection);
		}
		
		super.retrieveManyToOneValues(request);		        		
	}

	private void updateCollection(HttpServletRequest request, Collection collection) throws Exception {
		
		// The request attribute uses the name from getPropertyName, but the session map is looked
		// up under that same name. If the map is missing, it is built from the master object.
		String collectionName = getPropertyName(collection.getName());
		request.setAttribute(collectionName, getCollection(request, collectionName));
	}

   
	@RoleAction("write")	
    public ActionForward addObject(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
	
		// Cleared first so the isEmpty checks below only see messages from this request.
		actionMsg.clear();
		ClassMapping mapping1 = null;
		ClassMapping mapping2 = null;
		
		String collectionName = request.getParameter("collectionMapping");
		String propertyCollection = collectionName.replaceAll("_", "."); 		
		try {
			
			HibernateUtil.incrementNumberRequests();
			mapping1 = getClassMapping(request);
			mapping2 = getClassMapping(request);
			
	        	Collection item = getJHeatCollection(mapping1, propertyCollection);
	       
			if (item==null) {
				throw new JHeatException("Don't found Collection: " + propertyCollection);
	        	} 
	       
	       mapping1 = getConfiguration(request).getClassMapping(item.getKlass().getName());
	       
	       if (mapping1==null) {
	    	   throw new JHeatException("Don't found ClassMapping: " + item.getKlass().getName());
	       } 
	    		   
			Map<Long, Object> collection = getCollection(request, collectionName);
			
			ValidatorExecuter vExe = new ValidatorExecuter(this);
			
			// A failing input validator is turned into a message instead of ending the action. The
			// message then stops the steps below that check actionMsg.
			try {
				vExe.execValidators(mapping1.getInputValidators(), request);
			} catch(Exception e) {
				includeErrorMessage(request, e);
			}
			
			Object object = createItem(request, mapping1);
			
			// The calculate method and the output validators run only when nothing has been
			// reported so far.
			if(actionMsg.isEmpty()){
				mapping1.invokeCalculateMethod(object, request);
				
					try {
						vExe.execValidators(mapping1.getOutputValidators(), object, request);
					} catch(Exception e) {
						includeErrorMessage(request, e);
					}
			}
			
			// Only an item that was built and passed every check reaches processItem. The session
			// cleanup and combo reload below run either way.
			if(object!=null && actionMsg.isEmpty()){
				processItem(request, mapping1, collection, object);
			}
			
			cleanAllSessionOfManyToMany(request, mapping1);
			
			for (Collection col: mapping1.getCollections().values() ) {
				if (col.isMasterDetail()) {
					cleanUpTheSession(request, col);
				}
			}
			setCollection(request, collectionName, collection);
			
			retrieveCombos(request, mapping1,"");
            mappingsRetrieveCombos.clear();
			registerLog(request, mapping1, "Class Mapping", "addObject", mapping1.getName(), "", "");
			registerLog(mapping1, JHeatLogActionEnum.CRUD_ADDOBJECT, "addObject", null, null, request, null);
			
		} catch (Exception e) {
			registerLog(request, mapping1, "Class Mapping", "addObject", mapping1 == null ? "" : mapping1.getName(), "", e.getMessage());
			registerLog(mapping1, JHeatLogActionEnum.CRUD_ADDOBJECT_EXCEPTION, "Exception at addObject", null, e, request, null);
			log.error(getClassLogMessage(request,e,mapping1));
            // Unlike the load action, the exception itself is passed to includeErrorMessage
            // instead of the generic key.
            super.includeErrorMessage(request, e);
		} finally{
			HibernateUtil.decrementNumberRequests();
		}
		
		return mapping.findForward(propertyCollection + mapping2.getName() + "MasterDetailForm");
	}
	
	public ActionForward removeObject(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
	
		actionMsg.clear();
		ClassMapping mapping1 = null;
		ClassMapping mapping2 = null;
		
		String collectionName = request.getParameter("collectionMapping");
		String propertyCollection = collectionName.replaceAll("_", "."); 		
		
		// The Hibernate session and transaction are opened before the try block, so the catch can
		// roll the transaction back.
		beginHibernateSession(request);
        Transaction tx = transactionManager.beginTransaction();		
		
		try {
			
			HibernateUtil.incrementNumberRequests();
			mapping1 = getClassMapping(request);
			mapping2 = getClassMapping(request);
			
	        	Collection item = getJHeatCollection(mapping1, propertyCollection);
	        	 
			if (item==null) {
				throw new JHeatException("Don't found Collection: " + propertyCollection);
	        	} 
	        	
	        	mapping1 = getConfiguration(request).getClassMapping(item.getKlass().getName());
	        	
	        	if (mapping1==null) {
	        		throw new JHeatException("Don't found ClassMapping: " + item.getKlass().getName());
	        	} 
			
			Map<Long, Object> collection = getCollection(request, collectionName);
			// The id is used as a key of the session map, meaning the item's position number and
			// not an entity id. Zero or negative values leave the map unchanged.
			Long id = getId(request);
			
			if (id>0) {
				collection.remove(id);
			}
			
			setCollection(request, collectionName, collection);
			
			retrieveCombos(request, mapping1,"");
			mappingsRetrieveCombos.clear();
			registerLog(request, mapping1, "Class Mapping", "removeObject", mapping1.getName(), "", "");
			registerLog(mapping1, JHeatLogActionEnum.CRUD_REMOVEOBJECT, "removeObject", null, null, request, null);
			
		} catch (Exception e) {
			tx.rollback();
			registerLog(request, mapping1, "Class Mapping", "removeObject", mapping1 == null ? "" : mapping1.getName(), "", e.getMessage());
			registerLog(mapping1, JHeatLogActionEnum.CRUD_REMOVEOBJECT_EXCEPTION, "removeObject", null, e, request, null);
			log.error(getClassLogMessage(request,e,mapping1));
            super.includeErrorMessage(request, "errors.general");            
		} finally{
			HibernateUtil.decrementNumberRequests();
		}
		
		return mapping.findForward(propertyCollection + mapping2.getName() + "MasterDetailForm");
	}
 
	
	/**
	 * When the "collection" parameter is non-empty, every fill helper gets isPropertyInsert as
	 * true. fieldsError is replaced for each call and published as a request attribute. Null is
	 * returned without building anything if messages are already pending.
	 */
	private Object createItem(HttpServletRequest request, ClassMapping mapping) throws Exception {
		String parameterCollection = request.getParameter("collection");
		boolean isPropertyInsert = !StringUtils.isEmpty(parameterCollection);
	     
	     fieldsError = new HashSet();
	     Object item = null;
	     if(actionMsg.isEmpty()){
		    item = mapping.getKlass().newInstance();            
	        ArrayList<String> errosList = new ArrayList<String>();
	        for (MappingProperty property : mapping.getProperties()) {
	        	// Calculated properties are skipped here because invokeCalculateMethod sets them
	        	// later. Detail-only properties are skipped as well.
	        	if (!property.isCalculated() && !property.getDisplay().isDetailOnly()) {
	        		fillProperty(request,null,item,errosList,property,isPropertyInsert,null);
	        	}						
	        }
	        fillPropertiesEditor(request,mapping,item,errosList,isPropertyInsert,null);
	        fillSelectProperties(request, mapping, item, isPropertyInsert,null);
	        fillEnumProperties(request, mapping, item, isPropertyInsert,null);
	        fillManyToOneProperties(request,mapping,item,isPropertyInsert,null);
	
	        fillManyToManyProperties(request,mapping,item,isPropertyInsert,null);
	        fillCollectionProperties(request,mapping,item,isPropertyInsert,null);
		        
	        request.setAttribute("fieldsError", fieldsError);
	     }            
		return item;
	} 
    
    /**
     * Adds newItem under a fresh key unless mapping validation fails, messages are pending, or an
     * equal item is already present. The duplicate check uses contains on the values, so it
     * depends on the item's equals method.
     */
    private void processItem(HttpServletRequest request, ClassMapping mappingCollection, Map<Long, Object> mapControl, Object newItem) throws Exception{
    	Boolean canAdd = true;
    	
    	if(mappingCollection.hasValidation()){
    	    canAdd = mappingCollection.validate(newItem, request);
    	}
    	
    	if(canAdd && actionMsg.isEmpty() && newItem != null){
    		
		    java.util.Collection collection = mapControl.values();
		    if (!collection.contains(newItem)) {
			    // Example: after removing key 2 from {1,2,3}, the map {1,3} has size 2, so the
			    // candidate 3 is taken and the item is stored under 4.
			    Long length = new Long(mapControl.size());
			    ++length;
			    // after removals size+1 may already be taken; skip to a free key
			    while (mapControl.containsKey(length)) {
			    	++length;
			    }
			    mapControl.put(length, newItem);						
		    } else {
		    	includeErrorMessage(request, "errors.noDuplicate", mappingCollection.getDisplayName());
		    }
	    }	
    }

	/**
	 * Linear search over the mapping's collections by exact name, using the dotted path. Returns
	 * null when nothing matches, and the callers turn that into a JHeatException.
	 */
	private Collection getJHeatCollection(ClassMapping mapping,String collectionName) {
		for (Iterator iterator = mapping.getCollections().values().iterator(); iterator.hasNext();) {
			Collection collection = (Collection) iterator.next();
			if (collection.getName().equals(collectionName)) {
				return collection;
			}
	    }
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private void setCollection(HttpServletRequest request, String collectionName, Map collection) {		
		// Stored in the session, so the map lasts across the add, remove and reload requests for
		// the same collection.
		request.getSession().setAttribute(collectionName, collection);
	}

	@SuppressWarnings("unchecked")
	private Map<Long, Object> getCollection(HttpServletRequest request,
			String collectionName) throws Exception {
		// The session key is the underscore form, while reflection below uses the dotted form.
		Map<Long, Object> map = (Map<Long, Object>) request.getSession().getAttribute(collectionName);
		String propertyCollection = collectionName.replace("_", ".");
		if (map==null) {
			Object master = getMasterObject(request);
			java.util.Collection<Object> collection = (java.util.Collection<Object>) ReflectionHelper.getField(master, propertyCollection);
			if (collection == null) {
				Class collectionClass = ReflectionHelper.getFieldType(master.getClass(), propertyCollection);
				// When the field is null, a container is created to match its declared type: a
				// Set, List or Queue interface gets a HashSet, ArrayList or LinkedList. Any other
				// type is built through its no-arg constructor.
				if (Set.class.isAssignableFrom(collectionClass) && collectionClass.isInterface()) {
					collection = new HashSet();
				} else if (List.class.isAssignableFrom(collectionClass) && collectionClass.isInterface()) {
					collection = new ArrayList();										
				} else if (Queue.class.isAssignableFrom(collectionClass) && collectionClass.isInterface()) {					
					collection = new LinkedList();										
				} else {
					collection = (java.util.Collection<Object>) collectionClass.newInstance();
				}
			}				
			map = new HashMap();
			Long length = Long.valueOf(0);
		     // Items are numbered 1, 2, 3 in the collection's iteration order. These numbers are
		     // the keys that removeObject and processItem work with.
		     for (Object item : collection) {				    	
			    	map.put(++length, item);
		     }
		     setCollection(request, collectionName, map);
		     return map;
		}				     
		return map;
	}

	private Object getMasterObject(HttpServletRequest request) throws Exception {
		// A non-zero id loads the saved master. Zero means a new master, so an empty instance of
		// the current class is created, whose collection field is then usually null or empty.
		if (getId(request).longValue()!=0) {				    	
			return searchObjectById(request);
		} else {
			return getCurrentClass(request).newInstance();
		}
	}
		
	
}
