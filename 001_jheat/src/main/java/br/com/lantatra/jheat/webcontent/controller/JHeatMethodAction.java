/*
 * Struts dispatch action that runs service methods declared on mapped entity classes in two
 * requests. The first request (method) resolves the class mapping and the Method from the
 * request's method and discriminator parameters. It copies the identifying parameters into request
 * attributes, clears leftover collection state from the session, fills the parameter fields and
 * forwards to an input page, or to "confirm" when the method takes no parameters. The second
 * request (invoke) loads the entity by id inside a Hibernate transaction and converts request
 * values into arguments through getMethodParams, getMethodParam and getParamValue. It then runs
 * validators around the invocation and commits, or rolls back and refills the form. Conversion
 * errors are gathered in the inherited actionMsg and in the fieldsError set, and invoke only calls
 * the method when actionMsg is still empty after conversion.
 */
package br.com.lantatra.jheat.webcontent.controller;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.exception.JHeatServiceException;
import br.com.lantatra.jheat.exception.NullPropertyException;
import br.com.lantatra.jheat.exception.UpdateException;
import br.com.lantatra.jheat.xml.authenticator.RoleAction;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.Collection;
import br.com.lantatra.jheat.xml.entity.IncludeTag;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.JHeatTag;
import br.com.lantatra.jheat.xml.entity.JHeatTagAttribute;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.flow.CollectionParam;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.ServiceParam;
import br.com.lantatra.jheat.xml.flow.SessionPropertyRef;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.flow.StepParam;
import br.com.lantatra.jheat.xml.log.JHeatLogActionEnum;
import br.com.lantatra.jheat.xml.paramtype.Insert;
import br.com.lantatra.jheat.xml.report.Report;
import br.com.lantatra.jheat.xml.report.ReportReturn;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.Accessable;
import br.com.lantatra.jheat.xml.restrictions.PropertyRestriction;
import br.com.lantatra.jheat.xml.service.AbstractMethod;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Method;
import br.com.lantatra.jheat.xml.service.SessionParam;
import br.com.lantatra.jheat.xml.service.SessionParamOp;
import br.com.lantatra.jheat.xml.service.UpdateComponentCollection;
import br.com.lantatra.jheat.xml.service.UpdateParam;
import br.com.lantatra.jheat.xml.updatetype.ParamCollection;
import br.com.lantatra.jheat.xml.updatetype.UpdateCollection;
import br.com.lantatra.jheat.xml.updatetype.UpdateInsert;
import br.com.lantatra.molecular.HibernateUtil;
import br.com.lantatra.molecular.ImplDAO;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.upload.FormFile;
import org.hibernate.Transaction;

/**
 * Both action methods wrap their work between HibernateUtil.incrementNumberRequests and
 * decrementNumberRequests in a finally block, so the counter is restored even when the work
 * throws.
 */
public class JHeatMethodAction extends AbstractCRUDJHeatAction{

	/**
	 * Request parameter names read by method and invoke; method requires ID, METHOD, CLASS_NAME
	 * and DISCRIMINATOR to be present, because diffuseParameter throws when any is missing.
	 */
	protected static final String ID = "id";
	protected static final String METHOD = "method";
	protected static final String FAILURE = "failure";
	protected static final String CLASS_NAME = "className";
	protected static final String DISCRIMINATOR = "discriminator";
	/**
	 * The key is prefixed with JHeatServiceAction's class name rather than this class's, so
	 * attributes stored under it by either action share one name.
	 */
	public static final String ACTION_FORM = JHeatServiceAction.class.getName() + ".action_form";
	public static final String COLLECTION = "collection";
	public static final String ON_DELETE = "onDelete";
	public static final String SHOW_AJAX_ITEMS = "showAjaxItems"; 
	/**
	 * SIZE_CONTROL is used as a prefix and MAP_CONTROL as a suffix of the collection parameter's
	 * name when clearCollectionParams removes an Insert collection's session entries.
	 */
	public static final String SIZE_CONTROL = JHeatServiceAction.class.getName() + ".size_control";
	public static final String MAP_CONTROL = JHeatServiceAction.class.getName() + ".map_control";
	public static final String UPDATE_LIST_CONTROL = JHeatServiceAction.class.getName() + ".update_list_control";
	
	/**
	 * Prepares the parameter page for a service method without invoking it; any failure, including
	 * an unknown method or a missing parameter, leads to the "failure" forward with
	 * errors.noSuchService.
	 */
	@RoleAction("exec")
	public ActionForward method(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		actionMsg.clear();
		ClassMapping classMapping = null;
		String sectionName = null;
		Method method=null;
		try {
			HibernateUtil.incrementNumberRequests();
			classMapping = getClassMapping(request);
			sectionName = getSectionName(request);
			// The discriminator distinguishes methods declared with the same name on one class
			// mapping.
			method = classMapping.getMethod(request.getParameter(METHOD), request.getParameter(DISCRIMINATOR));
			
			if(method == null) {
				includeErrorMessage(request,"errors.noSuchService");
				throw new JHeatServiceException("No Such Request Service '" + request.getParameter(METHOD) + "' with discriminator '" + request.getParameter(DISCRIMINATOR) + "' in class " + request.getParameter(CLASS_NAME));
			}
			// Methods with parameters forward to the section-specific forward for the method name
			// with the discriminator and "Service" appended; parameterless methods go to
			// "confirm", where includeQuestionMessage supplies the question shown.
			String forwardTo = method.hasParams() ? getForward(request, sectionName, method) :"confirm";
			
			diffuseParameter(request, ID);
			diffuseParameter(request, METHOD);
			diffuseParameter(request, CLASS_NAME);
			diffuseParameter(request, DISCRIMINATOR);
			includeQuestionMessage(request, method);
			// Session entries left by an earlier screen are removed before fillParams, so the page
			// starts with empty collections instead of stale ones.
			clearCollectionParams(request, method);
			// The happenedError flag is passed as true here as well as from invoke's error path.
			fillParams(request, classMapping.getKlass(), method, true);
			
			registerLog(request, classMapping, "Class Mapping", METHOD, classMapping.getName(), request.getParameter(METHOD), "");
			registerLog(classMapping, JHeatLogActionEnum.CRUD_VALIDATION, "Validation - method", method, null, request, null);
			
			return mapping.findForward(forwardTo);
			
		} catch (Exception e) {
			// classMapping is still null when getClassMapping itself threw, in which case the
			// first logging call throws and the inner catch records the error message instead.
			try {
				registerLog(request, classMapping, "Class Mapping", METHOD, classMapping.getName(), request.getParameter(METHOD), e.getMessage());
				registerLog(classMapping, JHeatLogActionEnum.CRUD_VALIDATION_EXCEPTION, "Validation - method", method, e, request, null);
			}catch (Exception e1) {
				includeErrorMessage(request,"errors.noSuchService");
				e1.printStackTrace();
			}
			log.error(getMethodLogMessage(request, classMapping, method, e));
			includeErrorMessage(request,"errors.noSuchService");
			return mapping.findForward(FAILURE);
		} finally{
			HibernateUtil.decrementNumberRequests();
		}
	}
	
	/**
	 * Executes the method on the persisted entity; it always forwards to the section's "Details"
	 * view, with the entity as "object" and either a success message or the collected errors.
	 */
	@RoleAction("exec")
	public ActionForward invoke(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		actionMsg.clear();
		ClassMapping classMapping = null;
		String sectionName = null;
		Method method = null;
		Object current = null;
		Transaction tx = null;
		
			try {
				HibernateUtil.incrementNumberRequests();
				// getParamValue reads uploaded FormFile values from this attribute, so it has to
				// be set before any parameter is converted.
				request.setAttribute(ACTION_FORM, form);
				boolean isValid = true;
				beginHibernateSession(request);
				tx = transactionManager.beginTransaction();
				classMapping = getClassMapping(request);
				sectionName = getSectionName(request);
				
				String paramId = request.getParameter(ID);
				
				// A missing or non-numeric id throws NumberFormatException here; the catch then
				// rolls back and, because method is still null, skips fillParams.
				Long id = new Long(paramId);
			
				// The entity is loaded in the same session and transaction that later commits, so
				// changes the method makes to it are flushed on commit.
				current = ImplDAO.findById(id,classMapping.getKlass());
				method = classMapping.getMethod(request.getParameter(METHOD), request.getParameter(DISCRIMINATOR));
				
				Map<AbstractType, Object> inputMap = new HashMap<AbstractType, Object>();
				// Parameter conversion records its errors through includeErrorMessage instead of
				// throwing, which is what the actionMsg check below relies on.
				Object[] params = method.hasParams() ? getMethodParams(request, method.getParams(), inputMap) : Method.NO_PARAM;
				
				// Only a request whose parameters all converted without messages reaches the
				// validators and the invocation.
				if(this.actionMsg.isEmpty()){
					ValidatorExecuter vExe = new ValidatorExecuter(this);
					vExe.execValidators(method.getInputValidators(),request);
					
					// Input validators run before the invocation and output validators after it,
					// against the same request.
					Object returm = method.invoke(current, params,request);
					vExe.execValidators(method.getOutputValidators(),request);
					
					// When the method asks for validation but the class mapping has none, only a
					// warning is logged and isValid stays true, so the commit still happens.
					if(method.isValidate()){
						if(classMapping.hasValidation()){
							isValid = classMapping.validate(current, request);
						}else{
							log.warn("Method " + classMapping.getKlass().getName() + "." + method.getName() + " declara validate mas a classe não possui validação.");
						}
					}
					
					if(isValid){
						// The return value is published under name, discriminator and "return"
						// joined, e.g. method "send" with discriminator "A" gives "sendAreturn"; a
						// null discriminator becomes the text "null".
						request.setAttribute(method.getName() + method.getDiscriminator() + "return", returm);
						includeSuccessMessage(request, method);
						// Flushing the session first writes pending entity changes before the
						// commit; the state checks avoid committing a transaction that has already
						// ended.
						if(tx != null && !tx.wasCommitted() && !tx.wasRolledBack()){
							transactionManager.openSession().flush();
							tx.commit();
						}
					}
				}
				// Collection state in the session is cleared after a successful pass, so the next
				// screen does not reuse the submitted items.
				clearCollectionParams(request, method);
				registerLog(request, classMapping, "Class Mapping", "method invoke", classMapping.getName(), method.getName(), "");
				registerLog(classMapping, JHeatLogActionEnum.CRUD_VALIDATION, "Validation - invoke", method, null, request, null);
			} catch (Exception e) {
				log.error(e.getMessage());
				try{
					// A failing rollback is only logged, so the error handling below still runs
					// and the user still gets the original error.
					if(tx != null && !tx.wasCommitted() && !tx.wasRolledBack()){
						tx.rollback();
					}
				}catch(Exception exception){
					log.error(exception.getMessage());
				}
				// The form fields are refilled so the details page can show the submitted values
				// again; this needs the Method, which is unknown when the failure came before its
				// lookup.
				if(method != null){
					fillParams(request, classMapping.getKlass(), method, true);
				}
				registerLog(request, classMapping, "Class Mapping", "method invoke", classMapping.getName(), method != null ? method.getName() : request.getParameter(METHOD), e.getMessage());
				registerLog(classMapping, JHeatLogActionEnum.CRUD_VALIDATION_EXCEPTION, "Validation - invoke", method, e, request, null);
				log.error(getMethodLogMessage(request, classMapping, method, e));
				includeErrorMessage(request, e);
			} finally{
				HibernateUtil.decrementNumberRequests();
			}
			
		// The entity is published even after a failure, so the details page can still render it.
		if(current != null) {
			request.setAttribute("object", current);
		}
		retrieveCombos(request);
			
		return mapping.findForward(super.getForward(request, sectionName, "Details"));
	}

	/**
	 * Converts each declared parameter into an argument in declaration order; parameters whose
	 * EDIT restriction denies access are skipped entirely, so the array can be shorter than the
	 * parameter list. If the access check throws InvalidPropertyValueException, the exception is
	 * printed and the parameter is still converted.
	 */
	protected Object[] getMethodParams(HttpServletRequest request, List<AbstractType> paramsMethod, Map<AbstractType, Object> inputMap) throws Exception {
		List<Object> params = new ArrayList<Object>();
		Object paramValue;
		// fieldsError is replaced on every call and published as the "fieldsError" request
		// attribute, so the page only marks fields that failed in this conversion.
		fieldsError = new HashSet<String>();
		for (AbstractType param : paramsMethod) {
			AccessRestriction restriction = param.getAccessRestriction(AccessType.EDIT);
			if(restriction != null){
				try {
					if(!restriction.isAccessible(null, request)){
						continue;
					}
				} catch (InvalidPropertyValueException e) {
					e.printStackTrace();
				}
			}
			paramValue = getMethodParam(request, param);
			if(inputMap != null){
				inputMap.put(param, paramValue);
			}
			params.add(paramValue);
		}
		request.setAttribute("fieldsError", fieldsError);
		return params.toArray();
	}
	
	/**
	 * Converts one parameter with error reporting on, then applies the post-processing specific to
	 * session parameters.
	 */
	public Object getMethodParam(HttpServletRequest request, AbstractType param) throws Exception {
		Object paramValue = getParamValue(request, param, true);
		if (SessionParamOp.class.isInstance(param)) {
			SessionParamOp paramOp = (SessionParamOp) param;
			ClassMapping classMapping = getConfiguration(request).getClassMappingByName(param.getType().getName());
			// For a SessionParamOp, the value's id field, located through the class mapping's id
			// name and expected to hold a Long, is passed with the value to the configured
			// operation; without a mapping, value or id the raw value is returned.
			if (classMapping != null && paramValue != null) {
				Object idIter = ReflectionHelper.getField(paramValue, classMapping.getIdName());
				if (idIter != null) {
					paramValue = paramOp.getOperation().execute(paramValue, (Long) idIter, classMapping.getKlass());
				}
			}
		}
		if (Flow.SessionParamImpl.class.isInstance(param)) {
			Flow.SessionParamImpl sessionParam = (Flow.SessionParamImpl) param;
			// A flow session parameter bound to a property yields that property of the session
			// object rather than the object itself.
			if (sessionParam.hasProperty()) {
				paramValue = ReflectionHelper.getField(paramValue, sessionParam.getProperty());
			}
		}
		return paramValue;

	}
	
	/**
	 * File parameters of a step are read from the stored action form; every other parameter must
	 * be a ServiceParam and is read through its get method. On failure null is returned and, when
	 * includeError is true, the field ids plus their "_label" variants are added to fieldsError
	 * with a message.
	 */
	protected Object getParamValue(HttpServletRequest request, AbstractType param, boolean includeError) throws Exception {
		if(StepParam.class.isInstance(param)){
			StepParam stepParam = (StepParam) param;
			PropertyType pType = stepParam.getPropertyType();
			if(pType != null && PropertyType.FILE.equals(pType)){
				Object objectFile =  null;
				DynaActionForm actionForm = (DynaActionForm) request.getAttribute(JHeatMethodAction.ACTION_FORM);
				FormFile file = (FormFile) actionForm.get(stepParam.getParamPath());
	
				// An empty file name means nothing was uploaded, and objectFile stays null.
				if(!StringUtils.isEmpty(file.getFileName())){
					// A byte[] parameter receives the raw bytes only when the upload is not empty;
					// any other type gets a DiskFileItem built first.
					if(byte[].class.equals(param.getRealType())){
						if(file.getFileSize() > 0){
							objectFile = file.getFileData();
						}
					}else{
						// The item uses the request's maxLengthFileUpload as its in-memory size
						// threshold and jheatRepositoryPath as the directory for larger content.
						DiskFileItem fileItem = new DiskFileItem(stepParam.getParamPath(), file.getContentType(), false, file.getFileName(), ((Long) request.getAttribute("maxLengthFileUpload")).intValue(), new File((String)request.getAttribute("jheatRepositoryPath")));
						// Passing true closes the item's output stream after copying, which
						// completes the item before it is written or returned.
						Streams.copy(file.getInputStream(), fileItem.getOutputStream(), true);
						if(File.class.equals(param.getRealType())){
							// File parameters are written under tempPathApplication with a name
							// checked by getUploadTarget; FileItem parameters receive the item
							// itself, and other types get null.
							File uploadedFile = getUploadTarget(request.getAttribute("tempPathApplication"), fileItem.getName());
							fileItem.write(uploadedFile);
							objectFile = uploadedFile;
						}else if(FileItem.class.isAssignableFrom(param.getRealType())){
							objectFile = fileItem;
						}
					}
				}

				// The required check looks only at the upload's size, so a required file with zero
				// bytes is reported even when a file name was sent.
				if(param.isRequired() && file.getFileSize() == 0 && includeError){
					fieldsError.add(((ServiceParam) param).getIdParam());
					fieldsError.add(((ServiceParam) param).getIdParam()+"_label");
					if(param.hasMessageNullProperty())
						includeErrorMessage(request, new NullPropertyException(param.getMessageNullProperty()));
					else
						includeErrorMessage(request, "errors.notNullProperty", param.getDisplayName());
				}	
				return objectFile;
			}
		}
		
		Object paramValue = null;
		try {
			paramValue = ((ServiceParam) param).get(request);
		}catch (NullPropertyException e) {
			if(includeError){
				fieldsError.add(((ServiceParam) param).getIdParam());
				fieldsError.add(((ServiceParam) param).getIdParam()+"_label");
				if(param.hasMessageNullProperty())
					includeErrorMessage(request, new NullPropertyException(param.getMessageNullProperty()));
				else
					includeErrorMessage(request, "errors.notNullProperty", param.getDisplayName());
			}
		}catch (InvalidPropertyValueException e){
			if(includeError){
				fieldsError.add(((ServiceParam) param).getIdParam());
				fieldsError.add(((ServiceParam) param).getIdParam()+"_label");
				if(param.hasMessageInvalidProperty())
					includeErrorMessage(request, new InvalidPropertyValueException(param.getMessageInvalidProperty()));
				else
					includeErrorMessage(request, "errors.invalidPropertyValue", param.getDisplayName());
			}
		}catch (UpdateException e){
			UpdateParam updateParam = (UpdateParam) param;
			for (UpdateParam.PropertyException property : updateParam.getPropertiesException()) {
				fieldsError.add(property.getProperty());
				fieldsError.add(property.getProperty()+"_label");
				if(property.hasException()) {
					includeErrorMessage(request, property.getException());
				}else if(property.getTypeError().equals("invalidPropertyError")){
					includeErrorMessage(request, "errors.invalidPropertyValue", property.getDisplayName());
				}else if(property.getTypeError().equals("nullPropertyError")){
					includeErrorMessage(request, "errors.notNullProperty", property.getDisplayName());
				}else if(property.getTypeError().equals("genericError")){
					includeErrorMessage(request, "service.genericMessage", property.getDisplayName());
				}
			}
			updateParam.getPropertiesException().clear();
		}catch (Exception e){
			if(includeError){
				fieldsError.add(((ServiceParam) param).getIdParam());
				fieldsError.add(((ServiceParam) param).getIdParam()+"_label");
				// For reflective calls the wrapped cause's message is shown, since the
				// InvocationTargetException's own message is usually empty.
				if(InvocationTargetException.class.isInstance(e))
					includeErrorMessage(request, "service.genericMessage", e.getCause().getMessage()+"  "+param.getDisplayName());
				else		
					includeErrorMessage(request, "service.genericMessage", e.getMessage()+"  "+param.getDisplayName());
			}
			e.printStackTrace();
		}
		return paramValue;
	}
	
	/**
	 * Removes the session entries that collection and update parameters keep between screens; a
	 * null request or parameterizable does nothing.
	 */
	protected void clearCollectionParams(HttpServletRequest request, Parameterizable parameterizable) throws Exception {
		if(request == null || parameterizable == null)
			return;
		for (AbstractType param : parameterizable.getParams()) {
			String countTable = "";
			// The key suffix joins the "countInsert" and "count" request attributes when they are
			// set; e.g. with only "count" set to "1", the collection's property name gets "1"
			// appended.
			countTable = (request.getAttribute("countInsert") != null && !StringUtils.isBlank((String) request.getAttribute("countInsert")))?request.getAttribute("countInsert")+"":countTable; //Control de table de insert no UpdateComponent
			countTable += (request.getAttribute("count") != null && !StringUtils.isBlank((String) request.getAttribute("count")))?request.getAttribute("count")+"":countTable;//Control de table de insert da tela
			if(CollectionParam.class.isAssignableFrom(param.getClass())){
				request.getSession().setAttribute(BuilderUtils.getPropertyName(param.getName()) + countTable, null);			
				request.getSession().removeAttribute(BuilderUtils.getPropertyName(param.getName()) + countTable);
				
				CollectionParam collParam = (CollectionParam) param;
				request.getSession().setAttribute(collParam.getName()+COLLECTION, null);			
				request.getSession().removeAttribute(collParam.getName()+COLLECTION);
				
				 // Parameter names of the form d, digits, p joined by hyphens (such as
				 // "d-16544-p") are treated as paging; selected objects are then kept so the
				 // selection survives a page change.
				 Map<String,Object> mapa = request.getParameterMap();
				 boolean isPaginacao = false;
                 for (String parametro: mapa.keySet()){
                       if (parametro.matches("d-\\d+-p")){
                             isPaginacao = true;
                             break;
                       }
                 }
                 if (!isPaginacao){
                	request.getSession().setAttribute(param.getName() + "SelectedObjects", null);
                	request.getSession().removeAttribute(param.getName() + "SelectedObjects");
                 }
				
				// For an Insert collection, the map and size control entries are removed, and so
				// is the session state of every master-detail collection of the inserted class.
				if(Insert.class.isInstance(collParam.getParamType())){			
					request.getSession().setAttribute(param.getName()+MAP_CONTROL, null);
			    	request.getSession().removeAttribute(param.getName()+MAP_CONTROL);
			    	request.getSession().removeAttribute(SIZE_CONTROL+param.getName());
			    	
			    	ClassMapping mappingInsert = getConfiguration(request).getClassMapping(collParam.getType().getName());
			    	
			    	for (Collection col : mappingInsert.getCollections().values()) {
			    		if(!col.isMasterDetail()){
			    			continue;
			    		}
			    		cleanUpTheSession(request,col);
					}		    	
				}
			}		

			if(UpdateParam.class.isAssignableFrom(param.getClass())){				
				UpdateParam updateParam = (UpdateParam) param;
				
				int sizeCollection = 0;
				// For an update component, the number of rows is taken from the collection stored
				// under the property name plus "Component"; when that collection is empty, the
				// numeric key suffix is used instead, and Integer.valueOf fails if the suffix is
				// not numeric.
				if(UpdateComponentCollection.class.isInstance(updateParam)){					
					Object valueUpdate = request.getSession().getAttribute(BuilderUtils.getPropertyName(updateParam.getName()) + "Component");
	    			if(valueUpdate != null){
	    				sizeCollection = ((java.util.Collection)valueUpdate).size();
	    				if(!StringUtils.isEmpty(countTable) && sizeCollection == 0){
	    					sizeCollection = Integer.valueOf(countTable);//Control de table de insert da tela - UpdateComponent
	    				}
	    			}
	    			
	    			request.getSession().setAttribute(BuilderUtils.getPropertyName(updateParam.getName()) + "Component", null);			
					request.getSession().removeAttribute(BuilderUtils.getPropertyName(updateParam.getName()) + "Component");
				}
				
				for (AbstractType type : updateParam.getParams()) {		
					if(UpdateCollection.class.isInstance(type)){
						int i = sizeCollection;
						UpdateCollection collection = (UpdateCollection) type;						
						String collectionName = BuilderUtils.getPropertyName(collection.getName());					
						
						request.getSession().setAttribute(collectionName+COLLECTION, null);			
						request.getSession().removeAttribute(collectionName+COLLECTION);
						
				        // Runs from sizeCollection down to zero inclusive: with 2 rows the
				        // suffixes are "_2", "_1" and "_0"; with no rows a single pass removes the
				        // unsuffixed key.
				        while (i >=0){//Remoção das informações de sessão do update component
				        	String count = ((sizeCollection)>0? "_"+i:"");
				        	request.getSession().setAttribute(BuilderUtils.getPropertyName(collection.getName()) + count, null);			
							request.getSession().removeAttribute(BuilderUtils.getPropertyName(collection.getName()) + count);
							
							if(!StringUtils.isEmpty(count)){//Remoção das informações de sessão dos Componentes do UpdateComponent (Table)
								request.getSession().setAttribute(BuilderUtils.getPropertyName(updateParam.getName()) + count, null);			
								request.getSession().removeAttribute(BuilderUtils.getPropertyName(updateParam.getName()) + count);						
							}
							
							// UpdateInsert collections also keep a list-control entry named from
							// the update parameter's id, the collection name and
							// "update_list_control" plus the row suffix.
							if(UpdateInsert.class.isAssignableFrom(collection.getParamType().getClass())){
								request.getSession().
								setAttribute(BuilderUtils.getPropertyName(updateParam.getIdParam()) + "_" +
										collection.getName() + "_"  + "update_list_control" + count, null);
								request.getSession().
								removeAttribute(BuilderUtils.getPropertyName(updateParam.getIdParam()) + "_" +
										collection.getName() + "_"  + "update_list_control" + count);
								
								ClassMapping mappingInsert = getConfiguration(request).getClassMapping(collection.getType().getName());	
								
								for (Collection col : mappingInsert.getCollections().values()) {
						    		if(!col.isMasterDetail()){
						    			continue;
						    		}
						    		cleanUpTheSession(request, col);
								}
							}
							i--;
				        }

					}
					
				}
				
			}
		}
	}
	
	/**
	 * Fills each accessible parameter's field from the request or session so the page can show it;
	 * serviceClass needs a public no-argument constructor, since its new instance is the target
	 * for parameters that have no session reference and for every update parameter.
	 */
	protected void fillParams(HttpServletRequest request, Class serviceClass, Parameterizable parameterizable, boolean happenedError) throws Exception {
		Object target = null;
		Object serviceInstance = serviceClass.newInstance();
		
		// Tag restriction properties are placed in the request first, because the access checks
		// below evaluate expressions against request attributes.
		includeJHeatTagRestrictions(parameterizable, request);
		
		for (AbstractType atype : parameterizable.getParams()) {
			AccessRestriction access = atype.getAccessRestriction(AccessType.EDIT);
			// Flow session parameters are checked against their READ restriction when they have
			// one, since they are displayed rather than edited.
			if (Flow.SessionParamImpl.class.isInstance(atype)) {
				AccessRestriction accessRead = atype.getAccessRestriction(AccessType.READ);
				if(accessRead != null){
					access = accessRead;
				}
			}
			
			if(access != null){
				
				for (PropertyRestriction property : access.getProperties()) {
					/* Seta na request todas as propriedades anotadas nas restrições de acesso,
					 * para que estas sejam posteriormente analizadas pela expressão que completará a restricão
					 */
					request.setAttribute(property.getIdName(), property.getType().parse(property.getValue()));
				}
				try {
					if(!access.isAccessible(null, request)){
						continue;
					}
				} catch (InvalidPropertyValueException e) {
					e.printStackTrace();
				}
			}
			
			if (SessionPropertyRef.class.isAssignableFrom(atype.getClass()) && !UpdateParam.class.isInstance(atype)) {
				SessionPropertyRef propertyRef = (SessionPropertyRef) atype;
				if (propertyRef.hasSessionPropertyRef()) {						
					String attr = propertyRef.getSessionPropertyRef();
					// The referenced object is looked up in the session first and then in the
					// request; if it is in neither, an error message is added and a JHeatException
					// aborts the fill.
					target = request.getSession().getAttribute(attr);
					if (target == null) {
						target = request.getAttribute(attr);
					}
					if (target == null) {
						includeErrorMessage(request, "errors.notFoundProperty", propertyRef.getDisplayName());
						throw new JHeatException("Not found property " + propertyRef.getDisplayName() + " in session or request.");
					}
				} else {
					target = serviceInstance;
				}
				propertyRef.put(request, target,happenedError);
			}
			// target keeps its value across iterations, so a collection parameter is filled
			// against the object resolved by this or an earlier session-reference parameter, or
			// null if none was resolved yet.
			if(CollectionParam.class.isAssignableFrom(atype.getClass())){
				fillCollectionInsert((CollectionParam) atype, request, target, happenedError);
			}
			if (UpdateParam.class.isInstance(atype)) {
				UpdateParam update = (UpdateParam) atype;
				update.put(request, serviceInstance,happenedError);
			}
		}
		// Steps also publish the READ restriction properties of their session displayables, so the
		// page can evaluate their restrictions.
		if (StepMethod.class.isAssignableFrom(parameterizable.getClass())) {
			StepMethod step = (StepMethod) parameterizable;
			for (SessionParam session : step.getSessionParams()) {		
				for (Displayable displayable : session.getDisplayables()) {
					if(Accessable.class.isInstance(displayable)){
						Accessable propertyAccess = (Accessable) displayable;
						AccessRestriction access = propertyAccess.getAccessRestriction(AccessType.READ);
						if(access != null){
							for (PropertyRestriction property : access.getProperties()) {
								/* Seta na request todas as propriedades anotadas nas restrições de acesso,
								 * para que estas sejam posteriormente analizadas pela expressão que completará a restricão
								 */
								request.setAttribute(property.getIdName(), property.getType().parse(property.getValue()));
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Only Insert and UpdateInsert collection types are filled; plain collection parameters are
	 * always filled, while update collections are filled only when they declare an include method.
	 */
	public void fillCollectionInsert(ParamCollection collectionParam, HttpServletRequest request, Object target, boolean happenedError) throws Exception{
		if(collectionParam == null)
			return;
		if(Insert.class.isAssignableFrom(collectionParam.getParamType().getClass()) ||
				UpdateInsert.class.isAssignableFrom(collectionParam.getParamType().getClass()) ){
			// A single ClassMapping instance is used for the update component.
			ClassMapping classMapping = getClassMapping(request, collectionParam.getType().getName()); //Somente uma instância do ClassMapping para UpdateComponent
			retrievePropertiesRestrictions(request, classMapping, AccessType.EDIT, collectionParam.getName(), true, false);
			if(CollectionParam.class.isInstance(collectionParam) || ((UpdateCollection) collectionParam).hasIncludeMethod()){
				retrieveCombos(request, classMapping, collectionParam.getName());
				// A session reference on the collection replaces the target passed in, looked up
				// first in the session and then in the request, so it can be null if neither holds
				// it.
				if (collectionParam.hasSessionPropertyRef()){						
					String attr = collectionParam.getSessionPropertyRef();
					target = request.getSession().getAttribute(attr);
					if (target == null) {
						target = request.getAttribute(attr);
					}
				}
				collectionParam.getParamType().put(collectionParam, request, target, happenedError);
			}
			
			// COLLECTION names the collection only while related session state is cleared, then is
			// reset and the inherited combo mappings are emptied.
			request.setAttribute(COLLECTION, collectionParam.getName());
			// Clears the sessions related to third parties so the information does not leak
			// between screens.
			cleanAllSessionOfManyToMany(request,classMapping); //Limpa as sessões relacionadas a terceiros para n ao vazar a informação entre as telas.
			for (Collection collectionItem : classMapping.getCollections().values()) {
				if(collectionItem.isMasterDetail()){
					cleanUpTheSession(request,collectionItem);
				}
			}  
			request.setAttribute(COLLECTION, null);
			mappingsRetrieveCombos.clear();
		}
		
	}

	
	/**
	 * Publishes into the request the property values of every READ restriction found in the
	 * included tags, recursing into nested includes. When a parameterizable matches more than one
	 * kind, the later check wins; a Report uses its method's includes unless its return is a
	 * ReportReturn. A JHeatTag includes itself by name.
	 */
	@SuppressWarnings("unchecked")
	private void includeJHeatTagRestrictions(Parameterizable parameterizable, HttpServletRequest request) throws Exception {
		List<AccessRestriction> restrictions = new ArrayList<AccessRestriction>();
		JHeatConfiguration config = AbstractJHeatAction.getConfiguration(request);
		List<IncludeTag> includes = null;
		if (StepMethod.class.isInstance(parameterizable)) {
			StepMethod step = (StepMethod) parameterizable;
			includes = step.getIncludeTags();
		}
		if (Report.ReportMethod.class.isInstance(parameterizable)) {
			Report.ReportMethod report = (Report.ReportMethod) parameterizable;
			includes = report.getIncludeTags();
		}
		if (JHeatTag.class.isInstance(parameterizable)) {
			JHeatTag jheatTag = (JHeatTag) parameterizable;
			includes = new ArrayList<IncludeTag>();
			includes.add(new IncludeTag(jheatTag.getName()));
		}
		if (Report.class.isInstance(parameterizable)){
			Report report = (Report) parameterizable;
			includes = report.getMethod().getIncludeTags();
			if(ReportReturn.class.isInstance(report.getReturn())){
				includes= ((ReportReturn) report.getReturn()).getInternal().getIncludeTags();
			}
		}
		if (includes != null) {
			for (IncludeTag include : includes) {
				JHeatTag tag = (JHeatTag) config.getJheatTags().get(include.getName());
				for (Displayable displayable : tag.getDisplayables()) {					
					if(JHeatTagAttribute.class.isInstance(displayable)){
						JHeatTagAttribute att = (JHeatTagAttribute) displayable;	
						// Verifica se o atribuito possui restrição de acesso
						AccessRestriction access = att.getAccessRestriction(AccessType.READ);
						if(access != null){
							restrictions.add(access);
						}
						// Verifica se os componentes deste atributo possuem restrição de acesso
						for (Accessable acc : att.getAccessables()) {
							access = acc.getAccessRestriction(AccessType.READ);
							if(access != null){
								restrictions.add(access);
							}
						}
						// Caso o o item do componente seja JHeatTag chama o método recursivamente. (includes)
						for(IncludeTag includeTag : att.getTags()){
							// Nested tags are handled by the recursive call, which publishes its
							// own restrictions directly rather than adding them to this list.
							includeJHeatTagRestrictions((Parameterizable)config.getJheatTags().get(includeTag.getName()), request);
						}
					}else if(IncludeTag.class.isInstance(displayable)){
						includeJHeatTagRestrictions((Parameterizable)config.getJheatTags().get(((IncludeTag) displayable).getName()), request);
					}
				}
			}
		}
		
		// Popula toda a request com os atributos que serão utilizados para checagem de restrição
		for (AccessRestriction restriction : restrictions) {
			for (PropertyRestriction property : restriction.getProperties()) {
				/* Seta na request todas as propriedades anotadas nas restrições de acesso,
				 * para que estas sejam posteriormente analizadas pela expressão que completará a restricão
				 */
				request.setAttribute(property.getIdName(), property.getType().parse(property.getValue()));
			}
		}
	}
	
	
	/**
	 * Builds arguments without access filtering or error collection, so the array length equals
	 * the parameter count and any conversion exception propagates. Service parameters use their
	 * own get method; any other parameter is read from the request parameter of the same name and
	 * built through its type's String constructor, e.g. Integer and "42" give 42, while an empty
	 * or missing value gives null.
	 */
	protected Object[] getMethodParams(HttpServletRequest request, AbstractMethod method) throws Exception {
		List<Object> params = new ArrayList<Object>();
		for (AbstractType param : method.getParams()) {
			Object value = null;
			if (ServiceParam.class.isInstance(param)) {
				value = ((ServiceParam) param).get(request);
				if (SessionParamOp.class.isInstance(param)) {
					SessionParamOp paramOp = (SessionParamOp) param;
					ClassMapping classMapping = getConfiguration(request).getClassMappingByName(param.getType().getName());
					if (classMapping != null) {
						Object idIter = ReflectionHelper.getField(value, classMapping.getIdName());
						value = paramOp.getOperation().execute(value, (Long) idIter, classMapping.getKlass());
					}
				}	
			} else {
				String parameterValue = request.getParameter(param.getName());
				if (!StringUtils.isEmpty(parameterValue)) {
					value = param.getType().getConstructor(String.class).newInstance(parameterValue);
				}
			}
			params.add(value);
		}
		return params.toArray();
	}

	private String getForward(HttpServletRequest request, String sectionName, AbstractMethod method) {
		return super.getForward(request, sectionName, method.getName()) + method.getDiscriminator() + "Service";

	}

	private File getUploadTarget(Object basePath, String fileName) throws IOException {
		// Anything up to the last slash or backslash is removed, e.g. "C:\docs\a.pdf" becomes
		// "a.pdf".
		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		File baseDir = new File(String.valueOf(basePath));
		File target = new File(basePath + System.getProperty("file.separator") + name);
		File parent = target.getCanonicalFile().getParentFile();
		// The name is rejected when it is empty, as with "docs/", or when the canonical parent
		// differs from the base directory, as with "..", so the file can only be created directly
		// inside basePath.
		if (name.length() == 0 || parent == null || !parent.equals(baseDir.getCanonicalFile())) {
			throw new JHeatException("Invalid file name: " + fileName);
		}
		return target;
	}
	
	/**
	 * Unlike a silent copy, a missing parameter fails the request; the value is copied to an
	 * attribute of the same name so the forwarded page can read it.
	 */
	@Override
	protected void diffuseParameter(HttpServletRequest request, String parameter) {
		if (request.getParameter(parameter) == null) {
			throw new JHeatException("Parameter not found : " + parameter );
		}
		request.setAttribute(parameter, request.getParameter(parameter));
	}

	/**
	 * Only parameterless methods get a confirmation question; the default text comes from the
	 * "application" bundle, and getString throws if the key is absent.
	 */
	private void includeQuestionMessage(HttpServletRequest request, Method method) {
		if (method.hasParams()) {
			return;
		}
		String question = StringUtils.isNotEmpty(method.getQuestionMessage()) ? method.getQuestionMessage():ResourceBundle.getBundle("application").getString("service.confirmOperation");
		request.setAttribute("question", question);
	}
	
	/**
	 * A custom success message is wrapped in the generic message key; otherwise the standard
	 * completion key is used.
	 */
	private void includeSuccessMessage(HttpServletRequest request, Method method) {
		String successMsg = method.getSuccessMessage();
		if(StringUtils.isNotEmpty(successMsg)) {
			super.includeSuccessMessage(request,"service.genericMessage", successMsg);
		} else {
			super.includeSuccessMessage(request,"success.operationCompleteSuccessfully");
		}
	}
	
	/**
	 * A configured error message of the method takes precedence; a null method or an empty message
	 * falls back to errors.noSuchService.
	 */
	@Deprecated
	private void includeErrorMessage(HttpServletRequest request, Method method) {
		if(method != null) {
			String errorMsg = method.getErrorMessage();
			if(StringUtils.isNotEmpty(errorMsg)) {
				super.includeErrorMessage(request,"service.genericMessage", errorMsg);
				return;
			}
		}
		super.includeErrorMessage(request,"errors.noSuchService");
	}
}
