/*
 * Struts dispatch actions for a mapped entity's form: save fills and persists the edited object,
 * and delete removes one child from a mapped collection of the loaded parent and deletes that
 * child. The remaining actions keep lists of AjaxItem in the HTTP session for the form's selection
 * widgets. addItem/removeItem serve many-to-many properties described by the ClassMapping, and
 * addSimpleItem/removeSimpleItem serve plain named collections. Every public action clears
 * actionMsg, raises the HibernateUtil request counter inside its try and lowers it in finally, and
 * writes two log records on success or failure. Each then returns a named forward. The session
 * lists are read under the key collection name plus "collection", and the page receives the list
 * name and the JavaScript removal call in the request attributes COLLECTION and ON_DELETE.
 */
package br.com.lantatra.jheat.webcontent.controller;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.webcontent.ajax.extensions.AjaxItem;
import br.com.lantatra.jheat.xml.authenticator.RoleAction;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.Collection;
import br.com.lantatra.jheat.xml.entity.ManyToMany;
import br.com.lantatra.jheat.xml.log.JHeatLogActionEnum;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Method;
import br.com.lantatra.molecular.HibernateUtil;
import br.com.lantatra.molecular.ImplDAO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.FlushMode;

public class JHeatSimpleAction extends AbstractCRUDJHeatAction {

	/**
	 * Name of the request parameter that selects which many-to-many of the class mapping addItem
	 * and removeItem work on.
	 */
	private static final String MANY_TO_MANY = "manyToMany";
	/**
	 * Used three ways: as the request parameter holding the collection name, as the suffix of
	 * session keys for item lists, and as the request attribute telling the view which list to
	 * render.
	 */
	public static final String COLLECTION = "collection";
	/**
	 * Request attribute carrying the JavaScript call the view attaches to each item's remove
	 * control.
	 */
	public static final String ON_DELETE = "onDelete";
	/**
	 * Forward used by all four item actions, on success, on an empty selection and after a handled
	 * error.
	 */
	public static final String SHOW_AJAX_ITEMS = "showAjaxItems";

	/**
	 * Persists the submitted form. It applies insert or edit restrictions, rejects stale
	 * submissions by token, then fills and saves the object. It forwards to Details on success, to
	 * Form after a handled error and to ListAgain on a stale token or a failure while handling an
	 * error.
	 */
	@RoleAction("write")
	public ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	                          HttpServletResponse response) throws Exception {

		ClassMapping classMapping = null;
		String sectionName = null;
		Object object = null;
		// The session value decides whether insert or edit field restrictions apply; when it is
		// neither, no restrictions are loaded and neither access flag is set.
		String actionForm = (String) request.getSession().getAttribute("actionForm");

		try {
			HibernateUtil.incrementNumberRequests();
			actionMsg.clear();

			classMapping = getClassMapping(request);
			sectionName = getSectionName(request);

			if (actionForm != null && actionForm.equals(ACTION_INSERT)) {
				retrievePropertiesRestrictions(request, classMapping, AccessType.INSERT, "", false, false);
				request.setAttribute(ACCESS_INSERT, true);
				request.setAttribute(ACCESS_EDIT, false);
			} else if (actionForm != null && actionForm.equals(ACTION_UPDATE)) {
				retrievePropertiesRestrictions(request, classMapping, AccessType.EDIT, "", false, false);
				request.setAttribute(ACCESS_INSERT, false);
				request.setAttribute(ACCESS_EDIT, true);
			}

			// A failed Struts transaction token means a repeated or out-of-order submit. Nothing
			// is saved, master-detail and many-to-many session lists are discarded so stale
			// selections do not survive, and the list page is shown again.
			if (!isTokenValid(request)) {
				
				for (Collection collection : classMapping.getCollections().values()) {
					if (collection.isMasterDetail()){
						cleanUpTheSession(request, collection);
					}
				}
				
				cleanAllSessionOfManyToMany(request, classMapping);
				
				return mapping.findForward(getForward(request, sectionName, "ListAgain"));
			}

			retrieveCombos(request);
			
			Map<AbstractType, Map<Object, Object>> propertyChangesMap = new HashMap<AbstractType, Map<Object, Object>>();
			// actionMsg was cleared at the start, so the object is filled and saved only if no
			// step since then has queued a message.
			if (actionMsg.isEmpty()) {
				object = fillObject(request, form, false, propertyChangesMap);
				request.setAttribute("fieldsError", fieldsError);
				// Any message queued while filling is turned into an exception carrying the first
				// message. The object is then not saved, and the catch block sends the user back
				// to the form with fieldsError already set.
				if (!actionMsg.isEmpty()) {
					throw new JHeatException(actionMsg.get().next().toString());
				}
				saveObject(request, object);
			}

			retrieveSelectPropertyValues(request);
			retrieveEnumPropertyValues(request);

			mappingsRetrieveCombos.clear();
			
			// After a successful save the session copies of master-detail and many-to-many
			// selections are dropped, because they now live in the persisted object.
			for (Collection collection : classMapping.getCollections().values()) {
				if (collection.isMasterDetail()){
					cleanUpTheSession(request,collection);
					cleanAllSessionOfManyToMany(request,classMapping);
				}
			}

			long requestId = getId(request);
			registerLog(request, classMapping, "Class Mapping", "save", classMapping.getName(), "", "");
			// The log tag includes the id when there is one. For example id 42 gives "save:42",
			// while id 0 gives just "save".
			registerLog(classMapping, JHeatLogActionEnum.CRUD_UPDATE, "save" + (requestId != 0 ? ":" + requestId : ""), null, null, request, propertyChangesMap);
			return mapping.findForward(getForward(request, sectionName, "Details"));

		} catch (Exception e) {
			e.printStackTrace();
			try {
				// If any logging here throws, including when classMapping was never resolved, the
				// inner catch logs at fatal level and returns ListAgain instead of Form.
				registerLog(request, classMapping, "Class Mapping", "save", classMapping.getName(), "", e.getMessage());
				registerLog(classMapping, JHeatLogActionEnum.CRUD_UPDATE, "save", null, e, request, null);

				log.error(getClassLogMessage(request, e, classMapping));

				if (actionMsg.isEmpty()) {
					super.includeErrorMessage(request, e);
				}

				// Hibernate's COMMIT flush mode flushes only at commit, so the queries run by
				// retrieveCombos do not auto-flush the failed object's pending changes.
				HibernateUtil.currentSession().setFlushMode(FlushMode.COMMIT);
				retrieveCombos(request);

			} catch (Exception ex) {
				log.fatal(getClassLogMessage(request, e, classMapping));

				if (actionMsg.isEmpty()) {
					super.includeErrorMessage(request, e);
				}

				return mapping.findForward(getForward(request, sectionName, "ListAgain"));
			}
		} finally {
			// Runs on every path so the form can redisplay the entered values. It is null if the
			// failure happened before fillObject returned.
			request.setAttribute("object", object);
			HibernateUtil.decrementNumberRequests();
		}

		return mapping.findForward(getForward(request, sectionName, "Form"));
	}

	/**
	 * Removes one child object from a named collection of the parent loaded by id and deletes the
	 * child inside a transaction. Both success and a handled failure forward to Details; only a
	 * failure while handling the error returns ListAgain.
	 */
	@RoleAction("write")
	public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	                            HttpServletResponse response) {
		ClassMapping classMapping = null;
		String sectionName = null;

		try {
			HibernateUtil.incrementNumberRequests();
			actionMsg.clear();

			classMapping = getClassMapping(request);
			sectionName = getSectionName(request);

			Object object = searchObjectById(request);
			// The child's mapping comes from the itemClass parameter, which can differ from the
			// parent's mapping.
			ClassMapping itemMapping = getClassMapping(request, request.getParameter("itemClass"));
			Object item = getCollectionItem(request, itemMapping);
			// The child must already belong to the collection named by the COLLECTION parameter.
			// If remove finds no match, nothing is deleted and the error path runs.
			if (!((java.util.Collection) ReflectionHelper.getField(object, request.getParameter(COLLECTION))).remove(item)) {
				throw new JHeatException("Item not found in the collection.");
			}
			beginHibernateSession(request);
			transactionManager.beginTransaction();
			ImplDAO.delete((Serializable) item);
			transactionManager.commit();
			request.setAttribute("object", object);

			// Combos are rebuilt for both the parent and the child mapping, because the Details
			// view shows both.
			retrieveCombos(request, classMapping, "");
			retrieveCombos(request, itemMapping, "");
			
			mappingsRetrieveCombos.clear();

			for (Collection collection : classMapping.getCollections().values()) {
				if (collection.isMasterDetail()){
					cleanUpTheSession(request,collection);
					cleanAllSessionOfManyToMany(request,classMapping);
				}
					
			}

			registerLog(request, classMapping, "Class Mapping", "delete", classMapping.getName(), "", "");
			registerLog(classMapping, JHeatLogActionEnum.CRUD_DELETE, "delete", null, null, request, null);

		} catch (Exception e) {
			try {
				registerLog(request, classMapping, "Class Mapping", "delete", classMapping.getName(), "", e.getMessage());
				registerLog(classMapping, JHeatLogActionEnum.CRUD_DELETE_EXCEPTION, "delete", null, e, request, null);

				log.error(getClassLogMessage(request, e, classMapping));

				if (actionMsg.isEmpty()) {
					super.includeErrorMessage(request, "errors.errorOnCompleteOperation");
				}
			} catch (Exception ex) {
				log.fatal(getClassLogMessage(request, e, classMapping));

				if (actionMsg.isEmpty()) {
					super.includeErrorMessage(request, "errors.errorOnCompleteOperation");
				}

				return mapping.findForward(getForward(request, sectionName, "ListAgain"));
			}

		} finally {
			HibernateUtil.decrementNumberRequests();
		}

		return mapping.findForward(getForward(request, sectionName, "Details"));
	}

	/**
	 * Loads the child by the itemId parameter, which defaults to 0 when absent, using the class
	 * from the given mapping.
	 */
	private Object getCollectionItem(HttpServletRequest request, ClassMapping itemMapping) {
		Long itemId = getLong(request, "itemId", 0L);
		return ImplDAO.findById(itemId, itemMapping.getKlass());
	}

	/**
	 * Adds the value selected in a many-to-many combo to its session list and sets the list name
	 * and removal script for the AJAX fragment. When the parent object already exists, the
	 * addition is also logged with its identifying properties.
	 */
	@RoleAction("write")
	public ActionForward addItem(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		actionMsg.clear();

		ClassMapping classMapping = null;
		try {
			HibernateUtil.incrementNumberRequests();
			classMapping = getClassMapping(request);
			String collectionName = request.getParameter(COLLECTION);
			String manyToManyName = request.getParameter(MANY_TO_MANY);
			// The optional subtype selector is named from the many-to-many and class names. For
			// example, "tags" on mapping "Product" reads "typeName_tags_Product".
			String typeName = request.getParameter("typeName_" + manyToManyName + "_" + classMapping.getName());
			
			// A non-empty type gets a leading underscore so it can be appended to parameter and
			// session key names. "Book" becomes "_Book", and an empty or absent type adds nothing.
			typeName = (!StringUtils.isEmpty(typeName) ? ("_" + typeName) : "");
			
			ManyToMany manyToMany = classMapping.getManyToMany(manyToManyName);

			if (manyToMany == null) {
				throw new JHeatException("ManyToMany not found '" + manyToManyName + "' in classMapping " + classMapping.getName());
			}

			Object object = request.getSession().getAttribute(collectionName + COLLECTION);
			if (object == null) {
				object = new ArrayList<AjaxItem>();
			}
			// A missing session list starts as a new empty list. The list is stored back in the
			// session further down.
			java.util.Collection collection = (java.util.Collection) object;

			// o value setado abaixo é o codigo/id da classe selecionada no combo
			String value = request.getParameter(getPropertyName(manyToManyName) + typeName);

			// An empty selection only queues a warning naming the many-to-many and returns early,
			// so the list is left unchanged. The finally block still runs.
			if (StringUtils.isEmpty(value.trim())) {
				super.includeErrorMessage(request, "warning.noSelectItem", manyToMany.getDisplayName());
				return mapping.findForward(SHOW_AJAX_ITEMS);
			}

			// o text abaixo é o texto exibido do item, lido pelo parametro da searchProperty
			String searchProperty = StringUtils.replace(manyToMany.getSearchProperty(), ".", "_");
			// Dots in the search property become underscores to match the field name. For example
			// "owner.name" reads the parameter ending in "_owner_name".
			String text = request.getParameter(getPropertyName(manyToMany.getName()) + typeName + "_" + searchProperty);

			AjaxItem item = new AjaxItem(text, value, true);

			// Duplicates, as judged by AjaxItem's equals, are not added a second time.
			if (!collection.contains(item)) {
				collection.add(item);
			}

			request.getSession().setAttribute(BuilderUtils.getPropertyName(manyToManyName) + typeName + COLLECTION, collection);
			request.setAttribute(COLLECTION, BuilderUtils.getPropertyName(manyToManyName) + typeName);

			String onDelete = manyToMany.getOnDelete(classMapping, typeName);
			// The removal script template has a ${sectionName} placeholder that is replaced with
			// the current section.
			onDelete = onDelete.replace("${sectionName}", getSectionName(request));
			request.setAttribute(ON_DELETE, onDelete);
			
			// The change log maps the many-to-many to {"add": value}.
			Map<AbstractType, Map<Object, Object>> propertyChangesMap = new HashMap<AbstractType, Map<Object, Object>>();
			Map<Object, Object> itemMap = new HashMap<Object, Object>();
			itemMap.put("add", item.getValue());
			propertyChangesMap.put(manyToMany, itemMap);
			long requestId = getId(request);
			Object changedObject=null;
			// Only an existing object, with an id other than 0, gets the CRUD log entry.
			// Properties flagged alwaysDisplayOnInputLog are added with their current values so
			// the record can be identified.
			if (requestId != 0){
				changedObject=searchObjectById(request);
				for (AbstractType property : classMapping.getProperties()) {
					if (property.isAlwaysDisplayOnInputLog()) {
						itemMap = new HashMap<Object, Object>();
						itemMap.put(property.getDisplayName(), ReflectionHelper.getField(changedObject, property.getName()));
						propertyChangesMap.put(property, itemMap);
					}
				}

				registerLog(classMapping, JHeatLogActionEnum.CRUD_ADDITEM, "addItem;"+requestId, null, null, request, propertyChangesMap);			
			}
		
			registerLog(request, classMapping, "Class Mapping", "addItem", classMapping.getName(), "", "");

		} catch (Exception e) {
			try {
				e.printStackTrace();
				log.error(getClassLogMessage(request, e, classMapping));
				includeErrorMessage(request, e);
				
				registerLog(request, classMapping, "Class Mapping", "addItem", classMapping.getName(), "", e.getMessage());
				registerLog(classMapping, JHeatLogActionEnum.CRUD_ADDITEM_EXCEPTION, "addItem", null, e, request, null);
			} catch (Exception e1) {
				log.error(getClassLogMessage(request, e1, classMapping));
				includeErrorMessage(request, e1);
			}
		} finally {
			HibernateUtil.decrementNumberRequests();
		}

		return mapping.findForward(SHOW_AJAX_ITEMS);
	}
	
	/**
	 * Like addItem, but for a plain named collection with no class mapping. The value and label
	 * come straight from request parameters, and the removal script is built here instead of by a
	 * ManyToMany.
	 */
	@RoleAction("write")
	public ActionForward addSimpleItem(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		actionMsg.clear();

		try {
			HibernateUtil.incrementNumberRequests();

			String collectionName = request.getParameter(COLLECTION);
			Object object = request.getSession().getAttribute(collectionName + COLLECTION);
			if (object == null) {
				object = new ArrayList<AjaxItem>();
			}
			java.util.Collection collection = (java.util.Collection) object;

			// The selected value comes from the property-name form of the collection name, and the
			// label from the parameter collectionName + "_displayName".
			String value = request.getParameter(getPropertyName(collectionName));
			if (StringUtils.isEmpty(value.trim())) {
				super.includeErrorMessage(request, "warning.noSelectItem", collectionName);
				return mapping.findForward(SHOW_AJAX_ITEMS);
			}

			String text = request.getParameter(collectionName + "_displayName");

			AjaxItem item = new AjaxItem(text, value, true);

			if (!collection.contains(item)) {
				collection.add(item);
			}

			request.getSession().setAttribute(collectionName + COLLECTION, collection);
			request.setAttribute(COLLECTION, collectionName);

			String paramSectional = getSectional(request);
			
			// Builds a call of the form
			// JHeat.removeAjaxItem('name','/JHeatAction.do?action=removeSimpleItem&sectionName=...&className=...&collection=...').
			// escapeJavaScript keeps quotes in the inserted values from ending the string
			// literals.
			StringBuffer builder = new StringBuffer("JHeat.removeAjaxItem(");

		    builder.append( "'" + StringEscapeUtils.escapeJavaScript(collectionName) + "'," );
		    builder.append("'/JHeatAction.do?action=removeSimpleItem&sectionName="+StringEscapeUtils.escapeJavaScript(getSectionName(request))+"&"+StringEscapeUtils.escapeJavaScript(paramSectional));
		    
		    builder.append("&collection=" + StringEscapeUtils.escapeJavaScript(collectionName)+ ON_DELETE + "');");
			
			request.setAttribute(ON_DELETE, builder.toString());
			registerLog(request, null, "Class Mapping", "addSimpleItem", collectionName, "", "");
			registerLog((ClassMapping)null, JHeatLogActionEnum.CRUD_ADDITEM, "addSimpleItem - "+collectionName, (Method)null, (Throwable)null, request, (Map)null);

		} catch (Exception e) {
			try {	
				e.printStackTrace();
				registerLog((ClassMapping)null, JHeatLogActionEnum.CRUD_ADDITEM_EXCEPTION, "addSimpleItem", (Method)null, (Throwable)e, request, (Map)null);
				
				log.error(getClassLogMessage(request, e, null));
				includeErrorMessage(request, e);
			} catch (Exception e1) {
				log.error(getClassLogMessage(request, e1, null));
				includeErrorMessage(request, e1);
			}
		} finally {
			HibernateUtil.decrementNumberRequests();
		}

		return mapping.findForward(SHOW_AJAX_ITEMS);
	}

	/**
	 * Gives the query fragment that identifies the current screen. A request parameter is
	 * preferred over a request attribute of the same name, and className wins over flowName, which
	 * wins over reportName. For example, className "Order" plus flowName "x" gives
	 * "className=Order", and an empty string is returned when none is set.
	 */
	private String getSectional(HttpServletRequest request) {
		String className = (String)request.getParameter("className");
		className = (className != null ? className : (String)request.getAttribute("className"));
		
		String reportName = (String)request.getParameter("reportName");
		reportName = (reportName != null ? reportName : (String)request.getAttribute("reportName"));
		
		String flowName = (String)request.getParameter("flowName");
		flowName = (flowName != null ? flowName : (String)request.getAttribute("flowName"));
		
		if (!StringUtils.isEmpty(className)) return "className="+className;
		if (!StringUtils.isEmpty(flowName)) return "flowName="+flowName;
		if (!StringUtils.isEmpty(reportName)) return "reportName="+reportName;
		return "";
	}

	/**
	 * Removes a value from a many-to-many session list and republishes the list name and removal
	 * script. When the parent object already exists, the removal is logged with its identifying
	 * properties.
	 */
	@RoleAction("write")
	public ActionForward removeItem(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		actionMsg.clear();

		ClassMapping classMapping = null;
		try {
			HibernateUtil.incrementNumberRequests();
			classMapping = getClassMapping(request);		
			String collectionName = request.getParameter(COLLECTION);
			String manyToManyName = request.getParameter(MANY_TO_MANY);
			ManyToMany manyToMany = classMapping.getManyToMany(manyToManyName);
			
			// Unlike addItem, the raw type value is used here without an underscore prefix when
			// the session key and list name are built.
			String typeName = request.getParameter("typeName_" + manyToManyName + "_" + classMapping.getName());

			if (manyToMany == null) {
				throw new JHeatException("ManyToMany not found '" + manyToManyName + "' in classMapping " + classMapping.getName());
			}

			Object object = request.getSession().getAttribute(collectionName + COLLECTION);
			if (object == null) {
				object = new ArrayList<AjaxItem>();
			}
			java.util.Collection collection = (java.util.Collection) object;

			String value = request.getParameter("itemValue");
			// The lookup item carries only the value. collection.remove finds the stored entry
			// through AjaxItem's equals, and an absent value leaves the list unchanged.
			AjaxItem item = new AjaxItem(null, value, true);
			
			collection.remove(item);

			request.getSession().setAttribute(BuilderUtils.getPropertyName(manyToManyName) + typeName + COLLECTION, collection);
			request.setAttribute(COLLECTION, BuilderUtils.getPropertyName(manyToManyName) + typeName);

			String onDelete = manyToMany.getOnDelete(classMapping, typeName);
			onDelete = onDelete.replace("${sectionName}", getSectionName(request));
			request.setAttribute(ON_DELETE, onDelete);

			Map<AbstractType, Map<Object, Object>> propertyChangesMap = new HashMap<AbstractType, Map<Object, Object>>();
			Map<Object, Object> itemMap = new HashMap<Object, Object>();
			// The change log maps the many-to-many to {"remove": value}, mirroring addItem's "add"
			// entry.
			itemMap.put("remove", item.getValue());
			propertyChangesMap.put(manyToMany, itemMap);
			long requestId = getId(request);
			Object changedObject=null;
			// As in addItem, only an existing object gets the CRUD log entry, with the current
			// values of its alwaysDisplayOnInputLog properties.
			if (requestId != 0){
				changedObject=searchObjectById(request);
				for (AbstractType property : classMapping.getProperties()) {
					if (property.isAlwaysDisplayOnInputLog()) {
						itemMap = new HashMap<Object, Object>();
						itemMap.put(property.getDisplayName(), ReflectionHelper.getField(changedObject, property.getName()));
						propertyChangesMap.put(property, itemMap);
					}
				}

				registerLog(classMapping, JHeatLogActionEnum.CRUD_REMOVEITEM, "removeItem;"+requestId, null, null, request, propertyChangesMap);			
			}
			request.setAttribute(ON_DELETE, onDelete);

			registerLog(request, classMapping, "Class Mapping", "removeItem", classMapping.getName(), "", "");

		} catch (Exception e) {
			try {
				registerLog(request, classMapping, "Class Mapping", "removeItem", classMapping.getName(), "", e.getMessage());
				registerLog(classMapping, JHeatLogActionEnum.CRUD_REMOVEITEM_EXCEPTION, "removeItem", null, e, request, null);
				
				log.error(getClassLogMessage(request, e, classMapping));
				includeErrorMessage(request, e);
			} catch (Exception e1) {
				log.error(getClassLogMessage(request, e, classMapping));
				includeErrorMessage(request, e);
			}
		} finally {
			HibernateUtil.decrementNumberRequests();
		}

		return mapping.findForward(SHOW_AJAX_ITEMS);
	}
	
	/**
	 * Removes a value from a plain named session list and rebuilds the removal script, which
	 * points back at this same action.
	 */
	@RoleAction("write")
	public ActionForward removeSimpleItem(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		actionMsg.clear();

		
		try {
			HibernateUtil.incrementNumberRequests();
		   
			String collectionName = request.getParameter(COLLECTION);
			Object object = request.getSession().getAttribute(collectionName+COLLECTION);
			if (object == null) {
				object = new ArrayList<AjaxItem>();
			}
			java.util.Collection collection = (java.util.Collection) object;

			String value = request.getParameter("itemValue");
			// The lookup item has no text; removal depends on AjaxItem's equals matching the
			// stored entry by the submitted value.
			AjaxItem item = new AjaxItem(null, value, true);
			collection.remove(item);

			request.getSession().setAttribute(collectionName + COLLECTION, collection);
			request.setAttribute(COLLECTION, collectionName);
			
			String paramSectional = getSectional(request);

			StringBuffer builder = new StringBuffer("JHeat.removeAjaxItem(");

		    builder.append( "'" + StringEscapeUtils.escapeJavaScript(collectionName) + "'," );
		    // This rebuilt URL carries the screen fragment from getSectional but, unlike the one
		    // built in addSimpleItem, no sectionName parameter.
		    builder.append("'/JHeatAction.do?action=removeSimpleItem&"+StringEscapeUtils.escapeJavaScript(paramSectional));
		    
		    builder.append("&collection=" + StringEscapeUtils.escapeJavaScript(collectionName)+ ON_DELETE + "');");
			
			request.setAttribute(ON_DELETE, builder.toString());
			
			registerLog(request, null, "Class Mapping", "removeItem", null, "", "");
			registerLog((ClassMapping)null, JHeatLogActionEnum.CRUD_REMOVEITEM, "removeSimpleItem", (Method)null, (Throwable)null, request, (Map)null);

		} catch (Exception e) {
			e.printStackTrace();
			try {
				registerLog(request, null, "Class Mapping", "removeItem", null, "", e.getMessage());
				registerLog((ClassMapping)null, JHeatLogActionEnum.CRUD_REMOVEITEM_EXCEPTION, "removeSimpleItem", (Method)null, (Throwable)e, request, (Map)null);

				log.error(getClassLogMessage(request, e, null));
				includeErrorMessage(request, e);
			} catch (Exception e1) {
				log.error(getClassLogMessage(request, e, null));
				includeErrorMessage(request, e);
			}
		} finally {
			HibernateUtil.decrementNumberRequests();
		}

		return mapping.findForward(SHOW_AJAX_ITEMS);
	}
}
