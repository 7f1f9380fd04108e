/*
 * Publishes a router's alarm list as a table over XML-RPC, from a polling thread that the
 * constructor starts. Until the remote side is confirmed, each cycle checks the managed entity,
 * then the sampler, then the view groupHeading-Alarms, and creates the view if it is missing. Once
 * all three exist, the cycle reads the router's alarm attribute through IMManager and sends the
 * whole table with updateEntireTable. An XML-RPC failure during that update sends the thread back
 * to the checks. Every cycle then sleeps dataPollingRate milliseconds and kicks the parent's
 * watchdog.
 */
package com.dorlavan.solgeneos.solgeneosagent.archive;

import com.dorlavan.im.IMException;
import com.dorlavan.im.IMManager;
import com.dorlavan.im.attribute.Attribute;
import com.dorlavan.im.attribute.AttributeId;
import com.dorlavan.im.attribute.AttributeList;
import com.dorlavan.im.attribute.NullAttributeValue;
import com.dorlavan.im.attribute.impl.AlarmR1;
import com.dorlavan.im.dn.DistinguishedName;
import com.dorlavan.im.objects.ManagedObjectDetails;
import com.dorlavan.im.request.Filter;
import com.dorlavan.im.request.GetPolicy;
import com.dorlavan.im.request.IMGetRequest;
import com.dorlavan.im.request.IMGetResponse;
import com.dorlavan.im.request.Scope;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;

public class AlarmsView
{
    private static Log theLogger = LogFactory.getLog(AlarmsView.class.getName());
    /**
     * Milliseconds slept per cycle, so 20000 gives one cycle about every 20 seconds plus the time
     * of the calls; the value is read afresh at each sleep.
     */
    private int dataPollingRate = 20000;
    
    private SolGeneosAgent thisParent;

    private ProbeInterface theProbeInterface;
    private String managedEntity;
    private String sampler;
    private String viewName = "Alarms";
    private String groupHeading;
    private int ourWatchdogIndex;    // Index used to kick the watchdog

    /**
     * volatile so that stop() called on another thread is seen by the polling loop.
     */
    private volatile boolean running = true;
    private boolean viewExists = false;
    /**
     * True while the entity, sampler and view checks should run; cleared when the table update
     * starts and set again only when that update fails with an XmlRpcException.
     */
    private boolean checkGeneos = true;
    private boolean booleanResult = false;
    /**
     * Mutes repeated check-stage logging: set after every check pass, cleared when the entity is
     * found or the update fails, so a probe that stays unreachable is logged on the first pass
     * only.
     */
    private boolean updatedLogs = false;
    /**
     * One argument vector shared by every XML-RPC call; element 0 is overwritten before each call,
     * so it must always hold at least one element.
     */
    private Vector parameters;
    /**
     * Ensures the parent's releaseTheViews is called once, on the first successful IM request.
     */
    private boolean servicesUp = false;
    /**
     * The router this view polls, as given to its constructor.
     */
    private DistinguishedName routerDN;
 
 

    private static final AttributeId[] ALARMS_ATTRS = { AttributeId.alarmsR1 };

    /**
     * Built from ALARMS_ATTRS in array order; the loop reads each attribute from the router's
     * details.
     */
    private static LinkedHashSet<AttributeId> alarmsAttrs = new LinkedHashSet<AttributeId>();
    static
    {
        for(int i=0; i<ALARMS_ATTRS.length; i++) 
            alarmsAttrs.add(ALARMS_ATTRS[i]);
    }
 

    public AlarmsView(SolGeneosAgent ourParent, XmlRpcClient ourClient,
        DistinguishedName ourRouterDN,
        String ourManagedEntity, String ourSampler, String ourGroupHeading, int watchdogIndex)
    {
        thisParent = ourParent;
        managedEntity = ourManagedEntity;
        sampler = ourSampler;
        groupHeading = ourGroupHeading;
        ourWatchdogIndex = watchdogIndex;

        parameters = new Vector();
        // Seeds element 0, because setElementAt(…, 0) in the loop throws on an empty vector.
        parameters.addElement(managedEntity);
        
        routerDN = ourRouterDN;

        if (theLogger.isInfoEnabled())
            theLogger.info("Managed Entity: " + managedEntity +
                " Sampler: " + sampler);

        // The thread starts here, so a later setPollingRate applies from the next sleep it
        // reaches.
        theProbeInterface = new ProbeInterface(ourClient);
        theProbeInterface.start();
    }
    
    public void setPollingRate(int newPollingRate)
    {
        dataPollingRate = newPollingRate;
    }

    public void stop()
    {
        // The loop tests running only at its top, so the current cycle, including its sleep,
        // finishes first.
        running = false;
    }
    
    private class ProbeInterface extends Thread
    {
        XmlRpcClient ourClient;
        
        // ProbeInterface constructor
        public ProbeInterface(XmlRpcClient theClient)
        {
            ourClient = theClient;
        }
        
        public void run()
        {
            String result;
            java.util.List moList;
            int alarmCount;
            ManagedObjectDetails moDetails;
            
            while (running)
            {
                if (checkGeneos)
                {
					// booleanResult holds the entity check, then is reused for the sampler check;
					// it stays false whenever a call throws.
					result = null;
					booleanResult = false;
					try
					{
						parameters.setElementAt(managedEntity, 0);
						booleanResult = (Boolean)
							ourClient.execute("_netprobe.managedEntityExists", 
								parameters);
					}
					catch (XmlRpcException e)
					{
						if (updatedLogs == false)
						{
							if (theLogger.isWarnEnabled())
							{
								theLogger.warn("Geneos ManEnt exception: " +
									e.code);
							}
						}
					}
					if (booleanResult == true) updatedLogs = false;
					if (updatedLogs == false)
					{
						if (theLogger.isInfoEnabled())
						{
							theLogger.info("Managed Entity exists? " +
										   booleanResult);
						}
					}

					if (booleanResult == true)
					{
						try
						{
							booleanResult = false;
							// The sampler is named by its dotted path, for example entity ME1 with
							// sampler S1 gives "ME1.S1".
							parameters.setElementAt(managedEntity + "." +
								sampler,
								0);
							booleanResult = (Boolean)
								ourClient.execute("_netprobe.samplerExists",
									parameters);
						}
						catch (XmlRpcException e)
						{
							if (updatedLogs == false)
							{
								if (theLogger.isWarnEnabled())
								{
									theLogger.warn("Geneos Sampler exception: " +
										e.code);
								}
							}
						}
					}
					if (updatedLogs == false)
					{
						if (theLogger.isInfoEnabled())
						{
							theLogger.info("Sampler exists? " +
										   booleanResult);
						}
					}

					// Reset so a failed viewExists call counts as absent and leads to createView.
					viewExists = false;
					if (booleanResult == true)
					{
						try
						{
							// The view is looked up under its full name, for example heading
							// "Router" gives "Router-Alarms".
							parameters.setElementAt(groupHeading + "-" +
									viewName, 0);
							viewExists = (Boolean) ourClient.execute(
								managedEntity + "." + sampler + ".viewExists",
								parameters);
						}
						catch (XmlRpcException e)
						{
							if (updatedLogs == false)
							{
								if (theLogger.isWarnEnabled())
								{
									theLogger.warn("Geneos Viewread exception: " +
										e.code);
								}
							}
						}
					}
					if (updatedLogs == false)
					{
						if (theLogger.isInfoEnabled())
						{
							theLogger.info("View exists? " + viewExists);
						}
					}

					if (booleanResult == true && viewExists == false)
					{
						// createView takes two arguments, for example ["Alarms", "Router"], so a
						// second element is appended here.
						parameters.setElementAt(viewName, 0);
						parameters.addElement(groupHeading);
						try
						{
							result = (String) ourClient.execute(
								managedEntity + "." + sampler + ".createView",
								parameters);
							// Set only on success; if createView throws, viewExists stays false
							// and the next cycle repeats the checks.
							viewExists = true;
						}
						catch (XmlRpcException e)
						{
							if (updatedLogs == false)
							{
								if (theLogger.isWarnEnabled())
								{
									theLogger.warn("Geneos Viewcreate exception: " +
										e.code);
								}
							}
						}
						// Shrinks the vector back to one element so later calls still pass a
						// single argument.
						parameters.removeAllElements();
						// Set up a suitable dummy parameters pointer
						parameters.addElement("");
						if (updatedLogs == false)
						{
							if (theLogger.isInfoEnabled())
							{
								theLogger.info("View setup " + result);
							}
						}
					}
				}
				updatedLogs = true;

				// When checkGeneos is false, the check stage is skipped and booleanResult and
				// viewExists still hold true from the last successful pass.
				if (booleanResult == true && viewExists == true)
				{
					// IMException and other exceptions leave this false, so the next cycle retries
					// only the update, not the checks.
					checkGeneos = false; // Assume it'll work

					// All OK, we have connectivity, so lets go for it
					try
					{
						Vector table;

						table = new Vector();
						// Header row; every row is a List of four strings matching these columns.
						table.addElement(Arrays.asList(new String[]{"Identifier", "Source", "Slot", "Alarm"}));
						
        				Filter filter = null;
        				IMGetRequest getReq = null;
        				IMGetResponse getResp = null;

                        filter = new Filter(SolGeneosAgent.ROUTER_EXCLUDABLE_ATTR_ALARM_VIEW);
     
                        getReq = new IMGetRequest(routerDN, 
                            GetPolicy.RESOURCE_DETAIL, Scope.BASE_OBJECT, filter);
                        // Requests the router object itself at detail level, with the filter
                        // applied.
                        getResp = IMManager.onlyInstance.performRequest(getReq);
                        
                        if (!servicesUp)
                        {
                            servicesUp = true;
                            thisParent.releaseTheViews(); // release this waiting thread!
                        }
    
                        moList = getResp.getManagedObjectDetails();
                        // Only the first managed object is used; an empty list throws, and the
                        // general Exception handler below logs it.
                        moDetails = (ManagedObjectDetails)moList.get(0);
                          
                        alarmCount = 0;
                        AttributeList attrsList = moDetails.getAttributeList();

                        for (Iterator<AttributeId> it = alarmsAttrs.iterator(); it.hasNext(); ) 
                        {
                            AttributeId attrId =  it.next();
                            
                            Attribute attrToDisplay = attrsList.get(attrId);
                            // A missing or null-valued attribute is skipped, and a table with only
                            // the header row is still sent.
                            if (attrToDisplay == null )
                                continue;
                            
                            Object value = attrToDisplay.getAttrValue();
                            if (value instanceof NullAttributeValue)
                                continue;
                                                        
                            value = attrToDisplay.getAttrValue();
                            if (value instanceof NullAttributeValue)
                                continue;
                            
                            // The alarm attribute's value is a Set of AlarmR1, each of which
                            // becomes one row.
                            Set<AlarmR1> alarms = (Set<AlarmR1>) value;
                            for (Iterator<AlarmR1> italarm = alarms.iterator(); italarm.hasNext(); ) 
                            {
                                AlarmR1 alarm = italarm.next();
                                
                                String source = alarm.getSource();
                                // Null fields become empty strings, so each row keeps four cells.
                                if (source == null) source = "";

                                String slotnum = alarm.getSlotNum();
                                if (slotnum == null) slotnum = "";
                            
                                String message = alarm.getMessage();
                                if (message == null) message = "";
                                
                                // Identifiers count from 1 across all alarms, so three alarms give
                                // rows 1, 2 and 3.
                                table.addElement(Arrays.asList(new String[]{ 
                                    Integer.toString(++alarmCount),
                                    source, slotnum, message}));
                            }
                                                            
                        }
                        

                        // The whole table goes as the single argument of the view-scoped
                        // updateEntireTable call.
                        parameters.setElementAt(table, 0);
						ourClient.execute(
							managedEntity + "." + sampler + "." + 
							groupHeading + "-" + viewName + ".updateEntireTable",
							parameters);
						if (theLogger.isDebugEnabled())
						{
							theLogger.debug("Updated View");
						}
					}
					catch (XmlRpcException e)
					{
						// Returns to the check stage with logging re-enabled, so the view is
						// verified or re-created next cycle.
						checkGeneos = true;
						updatedLogs = false;
						if ( theLogger.isWarnEnabled() ) 
						{
							theLogger.warn("Geneos interface problem: " + e.code);
						}
						
						// Element 0 still holds the table, so the vector is reset to a single
						// placeholder before the checks reuse it.
						parameters.removeAllElements();
						// Set up a suitable dummy parameters pointer
						parameters.addElement("");
					}
					catch (IMException e)
					{
						if (theLogger.isWarnEnabled())
						{
							theLogger.warn("IMException: " + e.toString());
						}
					}
					catch (Exception e)
					{
						if (theLogger.isWarnEnabled())
						{
							theLogger.warn("General Exception: " + e.toString());
						}
					}
				}

				// Wait to renew check
				try
				{
					// The sleep happens after successes and failures alike; an interrupt is only
					// logged, and the loop continues while running is true.
					sleep(dataPollingRate);
				}
				catch (InterruptedException e)
				{
					if (theLogger.isWarnEnabled())
					{
						theLogger.warn("Sleep exception: " + e);
					}
				}
                
                // One kick per cycle, after the sleep, so a cycle blocked in a remote call delays
                // the kick.
                thisParent.kickDog(ourWatchdogIndex);
            }        
            if (theLogger.isInfoEnabled()) theLogger.info("Exit");
        }
    }   
}
