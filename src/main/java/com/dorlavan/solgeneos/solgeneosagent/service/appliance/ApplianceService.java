package com.dorlavan.solgeneos.solgeneosagent.service.appliance;

import com.dorlavan.common.property.Property;
import com.dorlavan.common.property.PropertySource;
import com.dorlavan.common.property.impl.MapPropertySource;
import com.dorlavan.common.property.impl.ValueOfConverter;
import com.dorlavan.common.util.expression.AndOperator;
import com.dorlavan.common.util.expression.Expression;
import com.dorlavan.im.IMException;
import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.AttributeFilter;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.objects.router.Router;
import com.dorlavan.im.request.Filter;
import com.dorlavan.im.request.GetPolicy;
import com.dorlavan.im.request.IMAction;
import com.dorlavan.im.request.IMActionResponse;
import com.dorlavan.im.request.IMGetRequest;
import com.dorlavan.im.request.IMGetResponse;
import com.dorlavan.im.request.Scope;
import com.dorlavan.solgeneos.solgeneosagent.service.BaseService;
import com.dorlavan.solgeneos.solgeneosagent.service.Service;
import com.dorlavan.solgeneos.solgeneosagent.service.ServiceDownException;
import com.dorlavan.solgeneos.solgeneosagent.service.ServiceException;
import com.dorlavan.solgeneos.solgeneosagent.util.SolGeneosCipherTool;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Properties;

/**
 * ApplianceService is the Service type for managing access to the Appliance management interface (IM).
 */
final public class ApplianceService extends BaseService
{
	/**
	 * Router attributes that may be excluded at startup.
	 */
	public static final AttributeId[] ROUTER_EXCLUDABLE_ATTR_STARTUP = new AttributeId[] {
			AttributeId.operationPowerSupplies,
			AttributeId.platform,
			AttributeId.powerRedundancyStatus,
			AttributeId.systemType,
			AttributeId.replaceDupClientConnection,
			AttributeId.routingInterface,
			AttributeId.configStatus,
			AttributeId.alarmsR1
	};
	/**
	 * Property names that this service accepts
	 */
	public static final String MGMT_IP_ADDRESS_PROPERTY_NAME = "ipaddress";
	/**
	 * Unless the agent properties file sets it, the port defaults to 80.
	 */
	public static final String MGMT_PORT_PROPERTY_NAME = "port";
	public static final String MGMT_USERNAME_PROPERTY_NAME = "username";
	public static final String MGMT_PASSWORD_PROPERTY_NAME = "password";
	public static final String MGMT_ENCRYPTED_PASSWORD_PROPERTY_NAME = "encrypted_password";

	/** Agent properties used to resolve this service's configuration */
	private Properties mConfigProps;
	/** DN of the router accessed through this service */
	private DistinguishedName mRouterDN;

	/**
	 * Constructor
	 */
	public ApplianceService(Properties configProps)
	{
		super();
		mConfigProps = configProps;
		mRouterDN = null;
	}
	
	/* (non-Javadoc)
	 * @see com.dorlavan.solgeneos.solgeneosagent.service.BaseService#onPreInitialize()
	 */
	@Override
	protected void onPreInitialize() throws Exception
	{
		// Add property to hold management ip address
		Property<?> p = new Property<String>(MGMT_IP_ADDRESS_PROPERTY_NAME,
					 null,
					 true,
					 new PropertySource[] {
						new MapPropertySource("agent properties file", MGMT_IP_ADDRESS_PROPERTY_NAME, mConfigProps, 100, false)
					 });

		addProperty(p);

		// Add property to hold the management port
		p = new Property<Integer>(MGMT_PORT_PROPERTY_NAME,
				80,
				true,
				new PropertySource[] {
						new MapPropertySource("agent properties file", MGMT_PORT_PROPERTY_NAME, mConfigProps, 100, false, ValueOfConverter.getConverter(Integer.class))
				});
				
		addProperty(p);
		
		// Add property to hold the management username
		p = new Property<String>(MGMT_USERNAME_PROPERTY_NAME,
						null,
						true,
						new PropertySource[] {
								new MapPropertySource("agent properties file", MGMT_USERNAME_PROPERTY_NAME, mConfigProps, 100, false)
						});
		// One "hidden" user-data map is shared by the username and both password properties.
		HashMap<String, Object> userData = new HashMap<String, Object>();
		userData.put("hidden", Boolean.TRUE);
		p.setUserDataMap(userData);
		addProperty(p);
					
		// Add property to hold the management password
		p = new Property<String>(MGMT_PASSWORD_PROPERTY_NAME,
						null,
						true,
						new PropertySource[] {
								new MapPropertySource("agent properties file", MGMT_PASSWORD_PROPERTY_NAME, mConfigProps, 100, true)
						});
		p.setUserDataMap(userData);
		addProperty(p);

		// Add property to hold the encrypted management password
		p = new Property<String>(MGMT_ENCRYPTED_PASSWORD_PROPERTY_NAME,
				null,
				true,
				new PropertySource[] {
						new MapPropertySource("agent properties file", MGMT_ENCRYPTED_PASSWORD_PROPERTY_NAME, mConfigProps, 100, true)
				});
		p.setUserDataMap(userData);
		addProperty(p);

	}

	/**
	 * @see com.dorlavan.solgeneos.solgeneosagent.service.BaseService#onPostInitialize()
	 */
	@Override
	protected void onPostInitialize() throws Exception
	{
		// Each required setting that is missing shuts the service down and stops the checks that
		// follow, so only the first gap is reported.
		if (!mProperties.get(MGMT_IP_ADDRESS_PROPERTY_NAME).isSet()) {
			shutdown(String.format("%s property not set", MGMT_IP_ADDRESS_PROPERTY_NAME), null);
			return;
		}
		
		if (!mProperties.get(MGMT_USERNAME_PROPERTY_NAME).isSet()) {
			shutdown(String.format("%s property not set", MGMT_USERNAME_PROPERTY_NAME), null);
			return;
		}

		// At least one of the two password properties must be set; getMgmtPassword prefers the
		// encrypted one.
		if (!( mProperties.get(MGMT_ENCRYPTED_PASSWORD_PROPERTY_NAME).isSet() ||
				mProperties.get(MGMT_PASSWORD_PROPERTY_NAME).isSet() )) {
			shutdown(String.format("%s or %s properties were not set, you must have one of them.",
									MGMT_ENCRYPTED_PASSWORD_PROPERTY_NAME, MGMT_PASSWORD_PROPERTY_NAME), null);
			return;
		}

		// The first router lookup is done here so the service comes up during initialize when the
		// appliance can be reached.
		try {
			// Check accessibility of appliance and router
			checkServiceDown();
		} catch (ServiceDownException e) {
			// Ignore - the service is already marked down
		}
		
	}

	/**
	 * Returns the configured management IP address.
	 * 
	 * @throws ServiceException
	 */
	public String getMgmtIPAddress() throws ServiceException
	{
		synchronized (mState.getStateChangeLock())
		{
			checkServiceShutdown();
			return (String)mProperties.get(MGMT_IP_ADDRESS_PROPERTY_NAME).getValue();
		}
	}
	
	/**
	 * Returns the configured management port.
	 * 
	 * @throws ServiceException
	 */
	public int getMgmtPort() throws ServiceException
	{
		synchronized (mState.getStateChangeLock())
		{
			checkServiceShutdown();
			return (Integer)mProperties.get(MGMT_PORT_PROPERTY_NAME).getValue();
		}
	}
	
	/**
	 * Returns the configured management username.
	 * 
	 * @throws ServiceException
	 */
	public String getMgmtUsername() throws ServiceException
	{
		synchronized (mState.getStateChangeLock())
		{
			checkServiceShutdown();
			return (String)mProperties.get(MGMT_USERNAME_PROPERTY_NAME).getValue();
		}
	}
	
	/**
	 * Returns the management password, decrypting the encrypted password if one is set.
	 *
	 * @throws ServiceException
	 */
	public String getMgmtPassword() throws ServiceException
	{
		synchronized (mState.getStateChangeLock())
		{
			checkServiceShutdown();

			String password = null;
			// When both are set, the encrypted password wins and the plain one is ignored.
			if (mProperties.get(MGMT_ENCRYPTED_PASSWORD_PROPERTY_NAME).isSet()) {
				String encrypted_password = (String) mProperties.get(MGMT_ENCRYPTED_PASSWORD_PROPERTY_NAME).getValue();
				try {
					SolGeneosCipherTool solGeneosCipherTool = new SolGeneosCipherTool();
					password = solGeneosCipherTool.get_property(encrypted_password);
				} catch (GeneralSecurityException e) {
					// A decryption failure is reported without changing the service state.
					throw new ServiceException(getName(), "Unable to decrypt an encrypted password", e);
				}
			} else {
				password = (String) mProperties.get(MGMT_PASSWORD_PROPERTY_NAME).getValue();
			}
			return password;
		}
	}
	
	/**
	 * Returns the DN of the router for this service
	 * 
	 * @return the routerDN
	 */
	public DistinguishedName getRouterDN() throws ServiceException
	{
		synchronized (mState.getStateChangeLock())
		{
			checkServiceShutdown();
			// A service that is DOWN retries the lookup on every call here, and throws
			// ServiceDownException if it still fails.
			checkServiceDown();
			
			return mRouterDN;
		}
	}

	/**
	 * While initializing or down, looks up the Router (creating it if needed) and brings the service up.
	 * @throws ServiceException 
	 */
	private void checkServiceDown() throws ServiceException
	{
		synchronized(mState.getStateChangeLock()) 
		{
			// Once UP, no further lookup is made; mRouterDN is reused until the service goes down.
			if (mState.getState().equals(Service.State.INITIALIZING) || mState.getState().equals(Service.State.DOWN))
			{
				// Attempt to get the DN of the router for this service
				DistinguishedName parentDn = IMManager.onlyInstance.getRootDN();
				Filter filter = null;
				IMGetRequest getReq = null;
				IMGetResponse getResp = null;
				
				try {
					// check if router already exists
					AttributeFilter mgmtIPFilter = new AttributeFilter(AttributeId.mgmtIPAddress, getMgmtIPAddress(), true);
					AttributeFilter mgmtPortFilter = new AttributeFilter(AttributeId.mgmtPort, new Integer(getMgmtPort()), true);
					
					Expression expr = new Expression();
					expr.add(mgmtIPFilter);
					expr.add(mgmtPortFilter);
					// The operator comes after its operands, so the filter matches routers with
					// both this ip and this port.
					expr.add(new AndOperator());
					filter = new Filter(Router.class, expr);
					getReq = new IMGetRequest(parentDn, GetPolicy.MODEL, Scope.FIRST_LEVEL_ONLY, filter);
					getResp = IMManager.onlyInstance.performRequest(getReq);
					// When several routers match, the first one returned is used.
					if (getResp.getManagedObjectDetails().size() > 0)
					{
						mRouterDN = getResp.getManagedObjectDetails().get(0).getManagedObjectInstance();
					}
					else
					{
						// Build the action arguments from the configured properties
						AttributeList actionArgs = new AttributeList();
						actionArgs.add(AttributeId.mgmtIPAddress, getMgmtIPAddress());
						actionArgs.add(AttributeId.mgmtPort, getMgmtPort());
						actionArgs.add(AttributeId.mgmtUsername, getMgmtUsername());
						actionArgs.add(AttributeId.mgmtPassword, getMgmtPassword());
	
						// Need to create the router
						IMAction createRouterAction = new IMAction("createRouter", parentDn, actionArgs);
						IMActionResponse actionResp = IMManager.onlyInstance.performAction(createRouterAction);
						mRouterDN = (DistinguishedName) actionResp.getActionResult();
					}
				} catch (IMException e) {
					// Only IMException marks the service down; other failures reach the caller and
					// leave the state as it was.
					goDown(null, e);
					throw new ServiceDownException(getName(), mErrorStr, e);
				}

				goUp();				
			}
		}		
	}
}
