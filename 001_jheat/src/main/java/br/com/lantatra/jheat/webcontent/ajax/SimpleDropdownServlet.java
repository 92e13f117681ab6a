/*
 * Answers AJAX requests for a dependent dropdown: given the id of the selected parent entity, it
 * returns XML listing label/id pairs for the target entity. getXmlContent reads the request
 * parameters and takes one of two paths. Without a serviceClass parameter, findByMolecular builds
 * query parameters (an Equals on the parent plus restrictions and ordering from
 * addRestrictionsFlow) and getResult runs them as a Hibernate criteria projection. With
 * serviceClass, findByMethod calls a service method found by reflection. Both paths use
 * getParamType to find the configured parameter whose restrictions may refer to the many-to-one
 * property, and both set the request attribute externalValueParameter to true while those
 * restrictions are evaluated and back to false afterwards.
 */
package br.com.lantatra.jheat.webcontent.ajax;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatServiceException;
import br.com.lantatra.jheat.webcontent.ajax.extensions.JHeatAjaxXmlBuilder;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.ManyToOne;
import br.com.lantatra.jheat.xml.flow.CollectionParam;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.restrictions.PropertyOrder;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Condition;
import br.com.lantatra.jheat.xml.service.UpdateParam;
import br.com.lantatra.jheat.xml.updatetype.UpdateCollection;
import br.com.lantatra.molecular.HibernateUtil;
import br.com.lantatra.molecular.ImplDAO;
import br.com.lantatra.molecular.SearchAgent;
import br.com.lantatra.molecular.parameter.Equals;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;

public class SimpleDropdownServlet extends JHeatAutocompleteServlet
{
	private static final long serialVersionUID = 244149700737247622L;

	/**
	 * The request counter is incremented before the try and decremented in finally, so every
	 * increment is matched even when a lookup throws. Only the presence of serviceClass selects
	 * the path; its value is not read here.
	 */
	public String getXmlContent( HttpServletRequest req, HttpServletResponse resp ) throws Exception
	{
		HibernateUtil.incrementNumberRequests();
		try
		{
		String dependsName = req.getParameter( "dependsName" );
		String target = req.getParameter( "target" );
		String serviceClass = req.getParameter( "serviceClass" );
		String currentValue = req.getParameter( "currentValue" );

		JHeatAjaxXmlBuilder xmlBuilder = new JHeatAjaxXmlBuilder();
		xmlBuilder.setCurrentValue( currentValue );

		if ( serviceClass == null )
		{
			findByMolecular( req, dependsName, target, xmlBuilder );
		}
		else
		{
			findByMethod( req, dependsName, target, xmlBuilder );
		}
		return xmlBuilder.toString();
		}
		finally
		{
			HibernateUtil.decrementNumberRequests();
		}
	}

	/**
	 * dependsName must parse as a Long, or new Long throws NumberFormatException. Example:
	 * dependsName "7" and dependsSearch "state" limit target rows to those whose state property
	 * equals the loaded entity with id 7.
	 */
	private void findByMolecular( HttpServletRequest req, String dependsName, String target, JHeatAjaxXmlBuilder xmlBuilder ) throws Exception
	{
		ClassMapping dependsClassMapping = getClassMapping( req, "dependsType" );

		Object object = ImplDAO.findById( new Long( dependsName ), dependsClassMapping.getKlass() );

		Collection<ParameterInterface> parameterCollection = new ArrayList<ParameterInterface>();
		parameterCollection.add( new Equals( req.getParameter( "dependsSearch" ), object ) );

		ClassMapping targetClassMapping = getClassMapping( req, "targetType" );

		String propertyName = req.getParameter( "property" );

		ClassMapping ownerClassMapping = getClassMapping( req, "ownerClass" );

		ManyToOne manyToOne = ownerClassMapping.getManyToOne( propertyName );

		addRestrictionsFlow( req, parameterCollection, manyToOne );

		getResult( xmlBuilder, target, targetClassMapping, parameterCollection, manyToOne );
	}

	/**
	 * Builds an argument list (the parent entity first, then values from restrictions) and passes
	 * it to a get method of the many-to-one's service class, then turns the returned collection
	 * into dropdown items.
	 */
	private void findByMethod( HttpServletRequest req, String dependsName, String target, JHeatAjaxXmlBuilder xmlBuilder )
			throws Exception, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException
	{
		ClassMapping targetClassMapping = getClassMapping( req, "targetType" );

		String propertyName = req.getParameter( "property" );

		ClassMapping ownerClassMapping = getClassMapping( req, "ownerClass" );

		ManyToOne manyToOne = ownerClassMapping.getManyToOne( propertyName );
		
		AbstractType paramCollection = getParamType( req );
		Condition collectionParam;
		Iterator<Restriction> itRestrictions;
		List<Restriction> restrictionsCollection = new ArrayList<Restriction>();
		List<Restriction> restrictionsPropertyCollection = new ArrayList<Restriction>();
		Parameterizable parameterizableCollection = null;
		
		// Only a Condition is scanned. A restriction counts when its first dotted segment equals
		// the many-to-one name. For example, "city.state.id" with the name "city" gives the
		// relative property "state.id". An empty property name makes nextToken throw
		// NoSuchElementException.
		if(Condition.class.isInstance( paramCollection ))
		{
			collectionParam = (Condition) paramCollection;
			itRestrictions =  collectionParam.getRestrictions().iterator();
			String property;
			while(itRestrictions.hasNext())
			{
				Restriction restriction = (Restriction) itRestrictions.next();
				property = new StringTokenizer(restriction.getPropertyName(),".").nextToken();
				if(manyToOne.getName().equals( property ))
				{
					restrictionsCollection.add( restriction );
					property = restriction.getPropertyName().replaceFirst( property+"." , "" );
					restrictionsPropertyCollection.add( new Restriction(property,"","equals","","user") );
				}
			}
			if(!restrictionsCollection.isEmpty())
			{
				parameterizableCollection = collectionParam.getParameterizable();
			}
		}
		
		// The Restriction objects built below are used only to strip matching entries from this
		// list through removeAll, so the same property is not passed twice.
		List<Restriction> restrictions = manyToOne.getRestrictions();

		ClassMapping dependsClassMapping = ( ClassMapping ) getClassMapping( req, "dependsType" );

		Object objectValue = ImplDAO.findById( new Long(dependsName), dependsClassMapping.getKlass() );

		// These two lists stay parallel: index i of parametersClass is the declared type used to
		// look up the method for the value at index i of parameterValues.
		List<Class> parametersClass = new ArrayList<Class>();
		List<Object> parameterValues = new ArrayList<Object>();
		parametersClass.add( getClass( req.getParameter( "dependsType" ) ) );
		parameterValues.add( objectValue );
		
		// If instantiation fails, serviceObject stays null, so the later invoke succeeds only when
		// the resolved method is static.
		Object serviceObject = null;
		try{
			serviceObject = manyToOne.getServiceClass().newInstance(); 
		}catch( Exception e){}
		
		// Matching Condition restrictions are resolved against the Condition's Parameterizable
		// while externalValueParameter is true. A null result adds no argument.
		if(parameterizableCollection != null)
		{
			req.setAttribute( "externalValueParameter", true );
			Iterator<Restriction> it = restrictionsCollection.iterator();
			
			while(it.hasNext())
			{
				Object[] paramsTypeValues = it.next().getValueParameter( manyToOne.getKlass() , parameterizableCollection, req );
				
				if(paramsTypeValues == null)
				{
					continue;
				}
				parametersClass.add( (Class) paramsTypeValues[0] );
				parameterValues.add( paramsTypeValues[1] );
			}
		}
		
		// The remaining many-to-one restrictions are resolved against the many-to-one's own class
		// mapping, with the attribute set back to false.
		req.setAttribute( "externalValueParameter", false );
		restrictions.removeAll( restrictionsPropertyCollection );
		Iterator<Restriction> it = restrictions.iterator();
		
		
		while(it.hasNext())
		{
			Object[] paramsTypeValues = it.next().getValueParameter( manyToOne.getKlass() , manyToOne.getClassMapping(), req );
			
			if(paramsTypeValues == null)
			{
				continue;
			}
			parametersClass.add( (Class) paramsTypeValues[0] );
			parameterValues.add( paramsTypeValues[1] );
		}

		// The target names the getter, for example "cities" becomes "getCities". The lookup uses
		// the exact order of the collected parameter types.
		String requestMethodName = manyToOne.getTarget();
		String methodName = "get"+StringUtils.capitalize( requestMethodName );
		Method method = ( Method ) ReflectionHelper.getMethodInvoke( manyToOne.getServiceClass() , 
				methodName , parametersClass.toArray(new Class[0]) );
		Object collection = method.invoke( serviceObject, parameterValues.toArray(new Object[0] ) );

		req.setAttribute( "externalValueParameter", false );

		// Any result that is not a Collection, including null, raises JHeatServiceException.
		if( !( collection instanceof Collection ) )
		{
			throw new JHeatServiceException( "Return of Method " + methodName + " not is Collection." );
		}
		Collection resultado = ( Collection ) collection;
		
		List<Object[]> itemList = new ArrayList<Object[]>();

		// The optional empty choice comes first. Its label has a leading space and its id is the
		// string "-1".
		if( manyToOne.isNullOption() )
		{
			Object[] objectDescription = new Object[2];
			objectDescription[0] = " " + manyToOne.getNullDescription();
			objectDescription[1] = "-1";
			itemList.add( objectDescription );
		}
		
		for (Object object : resultado)
		{
			Object[] objectItem = new Object[2];
			// BeanUtils.getProperty returns string forms: the target property as the label, and
			// the id property named by the target mapping as the value.
			objectItem[0] = BeanUtils.getProperty(object, target);
			objectItem[1] = BeanUtils.getProperty(object, targetClassMapping.getIdName());
			itemList.add( objectItem );
		}

		// Items go to the builder only if there is at least one real row. For example, with a null
		// option and an empty result the size is 1, which is not greater than 1, so nothing is
		// added.
		int sizeList = (manyToOne.isNullOption()) ? 1 : 0;
		if( itemList.size() > sizeList )
		{
			xmlBuilder.addItems( itemList, true );
		}
	}

	/**
	 * Resolves the configured parameter in this order: a flow step, then a report, then a master
	 * class mapping. If updateParam is empty, the collection name is used. A step parameter that
	 * is an UpdateParam, when collection is given, yields its nested UpdateCollection. On the
	 * master path, underscores become dots, so "items_product" is looked up as "items.product".
	 * Returns null when nothing matches.
	 */
	@SuppressWarnings("unchecked")
	private AbstractType getParamType( HttpServletRequest req ) throws Exception
	{
		String param = req.getParameter( "updateParam" );
		String collection = req.getParameter( "collection" );
		
		if( StringUtils.isEmpty( param ) )
		{
			param = req.getParameter("collection");
		}
		String step = req.getParameter( "step" );
		String flowName = req.getParameter( "flowName" );
		String reportName = req.getParameter( "reportName" );
		AbstractType paramMethod = null;

		JHeatConfiguration configuration = AbstractJHeatAction.getConfiguration( req );

		if( flowName != null && step != null )
		{
			Flow flow = configuration.getFlow( flowName );
			paramMethod = flow.getStep( step ).getParam( param );
			if( paramMethod == null )
			{
				return flow.getStep( step ).getParam(collection);
			}
			if( UpdateParam.class.isAssignableFrom( paramMethod.getClass() ) )
			{
				UpdateParam update = ( UpdateParam ) paramMethod;
				String paramCollection = req.getParameter( "collection" );
				if( paramCollection != null )
				{
					UpdateCollection paramType = ( UpdateCollection ) update.getParam( paramCollection );
					return paramType;
				}
			}
		}
		else if( reportName != null )
		{
			paramMethod = getReport( req ).getParam(collection);
		}
		else
		{
			ClassMapping mapping = getClassMapping( req,"classNameMaster");
			collection = req.getParameter("collectionMaster");
			if(!StringUtils.isEmpty(collection) && mapping != null)
			{
				String propertyCollection = collection.replace("_", ".");
				paramMethod = mapping.getParam(propertyCollection);
			}
		}
		return paramMethod;
	}

	/**
	 * Adds to parameterCollection the restrictions and orderings of a CollectionParam that refer
	 * to the many-to-one, rewritten relative to the target entity. The many-to-one's default
	 * restrictions are added only if none matched.
	 */
	@SuppressWarnings("unchecked")
	private void addRestrictionsFlow( HttpServletRequest req, Collection<ParameterInterface> parameterCollection, ManyToOne manyToOne ) throws Exception
	{
		boolean insertRestrictionManytoOne = true;
		AbstractType collectionParam = getParamType( req );
		
		if( CollectionParam.class.isInstance( collectionParam ) )
		{
			CollectionParam paramCollection = ( CollectionParam ) collectionParam;
			
			if(paramCollection.hasRestrictions())
			{
				for (Restriction restriction : paramCollection.getRestrictions())
				{
					String restrictionPropertyName = restriction.getPropertyName();
					String property = new StringTokenizer(restriction.getPropertyName(),".").nextToken();
					// removeStart strips the name and its dot, so "city.state" with "city" gives
					// "state". A value without that prefix is left unchanged.
					String propertyManyToOne = StringUtils.removeStart( restriction.getPropertyName(), manyToOne.getName()+"." );
					
					if(manyToOne.getName().equals( property ))
					{
						// The Restriction object is renamed in place for parse. The rename happens
						// under its monitor and is undone in finally, so other threads locking it
						// never see the relative name, and a parse failure does not leave the
						// object changed.
						synchronized( restriction )
						{
							restriction.setPropertyName( propertyManyToOne );
							try
							{
								req.setAttribute( "externalValueParameter", true );
								ParameterInterface parameter = restriction.parse( manyToOne.getKlass(),paramCollection.getParameterizable() , req );
								if(parameter != null)
								{
									parameterCollection.add( parameter );
								}
							}
							finally
							{
								restriction.setPropertyName( restrictionPropertyName );
							}
						}
						// Any single matching restriction or ordering is enough to suppress the
						// defaults below.
						insertRestrictionManytoOne = false;
					}
				}
				
				for (PropertyOrder propertyOrder : paramCollection.getPropertiesOrder())
				{
					String property = new StringTokenizer(propertyOrder.getPropertyName(),".").nextToken();
					String propertyManyToOne = StringUtils.removeStart( propertyOrder.getPropertyName(), manyToOne.getName()+"." );
					
					if(manyToOne.getName().equals( property ))
					{
						parameterCollection.add( propertyOrder.getOrderMode().getOrder( propertyManyToOne ) );
						insertRestrictionManytoOne = false;
					}
				}
			}
		}
		
		// Defaults are added when either the many-to-one or the mapping of its class declares
		// restrictions.
		ClassMapping mapping = getConfiguration( req ).getClassMapping( manyToOne.getKlass().getName() );
		if( insertRestrictionManytoOne && ( manyToOne.hasRestrictions() || mapping.hasRestrictions()) )
		{
				parameterCollection.addAll( manyToOne.getParametersRestrictions( req ) );
		}
		req.setAttribute( "externalValueParameter", false );
	}

	/**
	 * The propertyName argument receives the target label property. Every projected row is an
	 * Object[] of {label, id}, the same shape as the null-option row, so both kinds of row can
	 * share one list.
	 */
	private void getResult( JHeatAjaxXmlBuilder xmlBuilder, String propertyName,
			ClassMapping classMapping, Collection<ParameterInterface> parameterCollection, ManyToOne manyToOne )
			throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
	{
		SearchAgent sa = new SearchAgent();

		for (ParameterInterface parameterRestriction : parameterCollection)
		{
			sa.addParameter( parameterRestriction );
		}

		Criteria criteria = sa.createCriteriaFor( classMapping.getKlass() );

		criteria.setProjection( Projections.projectionList()
				.add( Projections.property( propertyName ) )
				.add( Projections.property( classMapping.getIdName() ) ) );

		List<Object[]> itemList = new ArrayList<Object[]>();

		if( manyToOne.isNullOption() )
		{
			Object[] objectDescription = new Object[2];
			objectDescription[0] = " " + manyToOne.getNullDescription();
			objectDescription[1] = "-1";
			itemList.add( objectDescription );
		}

		itemList.addAll( criteria.list() );

		int sizeList = (manyToOne.isNullOption()) ? 1 : 0;
		if( itemList.size() > sizeList )
		{
			xmlBuilder.addItems( itemList, true );
		}
	}
}
