/*
 * Runs configured validator methods against either a domain object or the current request's
 * parameters. Each execValidators call creates a fresh instance of each validator class, builds an
 * argument list for each of its method validators, and invokes it; when one parameter is a
 * collection, the method is invoked once per element with that argument slot replaced. If the
 * positional call fails with NoSuchMethodException, JHeatException or IllegalArgumentException,
 * execMap retries with a single Map keyed by parameter display names, temporarily swapping the
 * validator's declared parameters. The request field set by execValidators is passed to every
 * invocation, so an execValidators call must come first.
 */
package br.com.lantatra.jheat.webcontent.controller;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.ServiceParam;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Param;
import br.com.lantatra.jheat.xml.service.SessionParam;
import br.com.lantatra.jheat.xml.validator.MethodValidator;
import br.com.lantatra.jheat.xml.validator.ValidateParam;
import br.com.lantatra.jheat.xml.validator.Validator;
import br.com.lantatra.jheat.xml.validator.requestgetters.RequestGetterInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ValidatorExecuter {

    /**
     * Passed to each request getter when arguments are read from the request; stays null when the
     * no-argument constructor is used.
     */
    private AbstractJHeatAction service;
    private ServiceParam updateParam;
    private HttpServletRequest request = null;

    public ValidatorExecuter(AbstractJHeatAction jService) {
        this.service = jService;
    }

    public ValidatorExecuter() {
    }

    public void execValidators(List<Validator> valids, Object object, HttpServletRequest request) throws Exception {
        this.request = request;

        for (Validator validador : valids) {

            // A new validator instance is created for every Validator on every call, so no state
            // is kept between validations.
            Object classe = validador.getKlass().newInstance();
            for (MethodValidator met : validador.getMethodValidators()) {
                execMethodValidator(met,object, request,classe);
            }
        }
    }
    
    public void execValidators(List<Validator> valids, HttpServletRequest request) throws Exception {
        this.request = request;
        for (Validator validador : valids) {
            Object classe = validador.getKlass().newInstance();
            for (MethodValidator met : validador.getMethodValidators()) {
                execMethodValidator(met, request,classe);
            }
        }        
    }


    private void execMethodValidator(MethodValidator metValid,Object object, HttpServletRequest request, Object classe) throws Exception {
        // Parameters are keyed by position from 0 to size-1; the loop reads them by that index.
        HashMap<Integer, ValidateParam> params = metValid.getMParams();
        ArrayList<Object> argumentos = new ArrayList<Object>();
        int posColl = 0;
        ValidateParam vCoParam = null;
        ValidateParam vParam = null;
        Object argumento = null;
        Collection lista = null;
        if (params.size() != 0) {
            for (int i = 0; i < params.size(); i++) {
                vParam = params.get(i);
                Object obj = vParam.getParam();
                if (SessionParam.class.isInstance(obj)) {
                    String paramName = ((SessionParam)obj).getName();
                    argumento = request.getSession().getAttribute(paramName);
                    argumentos.add(argumento);
                } else {
                    String paramName = ((AbstractType)obj).getName();
                    // A parameter named "retorno" receives the validated object itself rather than
                    // one of its fields.
                    if (paramName.equals("retorno")) {
                        argumentos.add(object);
                    } else {
                        argumento = ReflectionHelper.getField(object, paramName);
                        argumento = resolvePropertie(vParam, argumento);
                        if (vParam.isCollection()) {
                            // In this variant every parameter adds one argument, so the index i is
                            // also the slot the collection list occupies.
                            posColl = i;
                            vCoParam = vParam;
                            // vCoParam, posColl and lista hold the last collection parameter seen;
                            // that one drives the per-element calls.
                            lista = resolveProperties( argumentos, vParam, argumento);
                        } else {
                            argumentos.add(argumento);
                        }
                     }
                }
            }

            collectionIter(metValid, classe, argumentos, params, posColl, vCoParam, lista);
        } else {
            // With no declared parameters the validator method receives the object as its single
            // argument.
            argumentos.add(object);
            exec(metValid, classe, argumentos, params);
        }
    }
    
    private void execMethodValidator(MethodValidator metValid, HttpServletRequest request, Object classe) throws Exception{
        List<Object> argumentos = new ArrayList<Object>();
        HashMap<Integer, ValidateParam> validParams = metValid.getMParams();
        int posColl = 0;
        ValidateParam vCoParam = null;
        ValidateParam vParam = null;
        Object parametro = null;
        Collection lista = null;
        for (int i = 0; i < validParams.size(); i++) {
            vParam = validParams.get(i);
            boolean isVisible = true;
            if (SessionParam.class.isInstance(vParam.getParam())) {
                // Visibility uses the parameter's EDIT access restriction; a parameter with no
                // restriction is always visible.
                isVisible = isParamVisible(null, (SessionParam) vParam.getParam(), request);
            } else {
                isVisible = isParamVisible(null, (AbstractType) vParam.getParam(), request);
            }
            // Invisible parameters add no argument, so later arguments shift left; that is why
            // posColl is taken from argumentos.size() rather than from i.
            if (isVisible) {
                RequestGetterInterface getter = vParam.getGetter();
                parametro = getter.getArgument(request, vParam, this.service);
                // Values of flow session parameters are passed as read, without resolving a
                // property on them.
                if (!Flow.SessionParamImpl.class.isInstance(vParam.getParam()))
                    parametro = resolvePropertie(vParam, parametro);
                
                if (vParam.isCollection()) {
                    posColl = argumentos.size();
                    vCoParam = vParam;
                    lista = resolveProperties(argumentos, vParam, parametro);
                } else {
                    argumentos.add(parametro);
                }
            }
        }
        collectionIter(metValid, classe, argumentos, validParams, posColl, vCoParam, lista);
    }

    
    private boolean isParamVisible(Object param, AbstractType type, HttpServletRequest request) throws Exception{
       AccessRestriction tipoRestricao = type.getAccessRestriction(AccessType.EDIT);
       return isVisible(param, request, tipoRestricao);
    }
    
    private boolean isParamVisible(Object param, SessionParam type, HttpServletRequest request) throws Exception{
       AccessRestriction tipoRestricao = type.getAccessRestriction(AccessType.EDIT);
       return isVisible(param, request, tipoRestricao);
    }
    
    private boolean isVisible(Object param, HttpServletRequest request, AccessRestriction tipoRestricao) throws InvalidPropertyValueException{
       if(tipoRestricao!=null){
           return tipoRestricao.isAccessible(param, request);
       }
       return true;
    }
    
    private Object resolvePropertie(ValidateParam param, Object parametro) {
        // When a property name is configured, the argument becomes that field of the value; e.g. a
        // value with property "customer" yields value.customer.
        if (param.hasProperty()) {
            String property = param.getPropertyName();
            Object proprie = ReflectionHelper.getField(parametro, property);
            return proprie;
        } else {
            return parametro;
        }
    }

    
    private Collection resolveProperties(List argumentos, ValidateParam vParam, Object parametro) {
        Collection lista;
        if (vParam.hasProperty()) {
            String property = vParam.getPropertyName();
            Object proprie = ReflectionHelper.getField(parametro, property);
            lista = (Collection)proprie;
        } else {
            lista = (Collection)parametro;
        }

        // The collection is copied into a new list so the element replacements in intro and
        // collectionIter never modify the object's own collection; a null collection stays null.
        lista = intro(vParam, lista == null ? null : new ArrayList<Object>(lista));
        // The list is added as a placeholder in its argument slot; collectionIter later replaces
        // it with each element in turn.
        argumentos.add(lista);
        return lista;
    }
    
    private Collection intro(ValidateParam vParam, List lista) {
        if (vParam.getElementos() != null) {
            // Only the first element description is consulted; its property, if any, is applied to
            // every list element.
            ValidateParam p = (ValidateParam)vParam.getElementos().get(0);
            if (p.hasProperty()) {
                Object proprie2 = new ArrayList<Object>();
                for (int i = 0; i < lista.size(); i++) {
                    proprie2 = ReflectionHelper.getField(lista.get(i), p.getPropertyName());
                    lista.remove(i);
                    // Each element is replaced in place by its property: two orders with property
                    // "total" become their two totals.
                    lista.add(i, proprie2);
                }
                return lista;
            } else {
                return lista;
            }
        } else {
            return lista;
        }
    }
    
    private void collectionIter(MethodValidator metValid, Object classe, List<Object> argumentos, HashMap<Integer, ValidateParam> params, int posColl, ValidateParam vCoParam, Collection lista) throws Exception {
        // An empty collection leads to no invocation at all, while a null collection or no
        // collection parameter leads to exactly one.
        if (vCoParam != null && lista != null) {
            Iterator it = lista.iterator();
            while (it.hasNext()) {
                Object ele = it.next();
                argumentos.remove(posColl);
                argumentos.add(posColl, ele);

                // The same argumentos list is reused, so each call sees the previous element
                // replaced by the current one at posColl.
                exec(metValid, classe, argumentos, params);
            }
        } else {
            exec(metValid, classe, argumentos, params);
        }

    }

    private void exec(MethodValidator metValid, Object classe, List<Object> argumentos, HashMap<Integer, ValidateParam> params) throws Exception {
        // The arguments are copied to an array before the call, so the fallback receives the same
        // values.
        Object[] argus = argumentos.toArray();
        try {
            metValid.invoke(classe, argus, this.request);
        } catch (NoSuchMethodException e) {
            execMap(metValid, classe, argus, params);
        } catch (JHeatException e) {
            execMap(metValid, classe, argus, params);
        } catch (IllegalArgumentException e) {
            execMap(metValid, classe, argus, params);
        }
    }


    private void execMap(MethodValidator metValid, Object classe, Object[] argus, HashMap<Integer, ValidateParam> params) throws Exception {
        Map<String, Object> novoArg = new HashMap<String, Object>();
        List<AbstractType> backParams = new ArrayList<AbstractType>(); 
        backParams = metValid.getParams();
        for (int i = 0; i < argus.length; i++) {
            // Map keys come from params at the same index as each argument, so argument positions
            // are assumed to match parameter keys; arguments whose parameter has no display name
            // are left out of the map.
            String display = params.get(i).getDisplayName();
            if (display != null)
                novoArg.put(display, argus[i]);
        }

        // The method's declared parameters are swapped for a single java.util.Map parameter so
        // that invoke can match a one-argument method.
        readyParams(metValid);
        Object[] argusMap = new Object[1];
        argusMap[0] = novoArg;

        try{
            metValid.invoke(classe, argusMap, this.request);
        }
        catch(Exception e){
            metValid.setParams(backParams);
            Throwable msg = e.getCause();
            if(msg == null){
                String msgS = e.getMessage();
                throw new Exception(msgS);
            }
            // The failure is rethrown with its cause when there is one, otherwise with only its
            // message.
            throw new Exception(msg);
        }
        finally{
            // The original parameter list is restored whether the Map call succeeds or fails, so
            // later calls see the positional signature again.
            metValid.setParams(backParams); 
        }
    }

    private void readyParams(MethodValidator metValid) {
        // The replacement list holds one parameter named "map" of type java.util.Map.
        AbstractType abs = new Param("map", "java.util.Map");
        List<AbstractType> newParams = new ArrayList<AbstractType>();
        newParams.add(abs);
        metValid.setParams(newParams);
    }
}
