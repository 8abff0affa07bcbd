/*
 * Keeps the app's in-memory list of services, seeded with one entry for the user's own SIP
 * account, and offers ways to add, replace, remove and look up services, credentials, missed
 * calls, alarms and contacts. Whenever a change touches services that carry incoming SIP
 * credentials, the full set of those credentials is pushed to UCFManager. The single instance
 * registers itself with UCFMessageManager as a message listener and relays each message callback
 * to its own IServiceListener list. Missed-call snapshots are served from preferences when cached,
 * or else requested from the device; the reply is stored and listeners are told. destroy()
 * detaches the listener and drops the instance, so the next getInstance() starts over.
 */
package it.norbero.callforwarding_sdk.service;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.R;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UCFMessageManager;
import it.norbero.callforwarding_sdk.interfaces.IServiceListener;
import it.norbero.callforwarding_sdk.interfaces.ISipMessageReceivedListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFAlarm;
import it.norbero.callforwarding_sdk.models.UCFMissedCall;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public final class UCFServiceManager implements ISipMessageReceivedListener {

	// ***** SINGLETON MANAGEMENT *****
	// single instance of this class
	private static UCFServiceManager instance = null; 
	
	// method to return a single instance of this class   
	public static UCFServiceManager getInstance() {
		// Built lazily on first use; the constructor also registers with UCFMessageManager, so
		// this first call is what hooks the manager into incoming messages. After destroy() the
		// next call builds a new list holding only the account service.
		if (instance == null)
			instance = new UCFServiceManager(); 

		return instance; 
	} 
	
	/**
	 * Kept in insertion order, with the account service first; identity is the service id, as
	 * containsService compares ids rather than objects.
	 */
	private List<UCFService> services;
	
	// ***** listeners *****
	private List<IServiceListener> serviceListeners;
	
	// ***** enumerator *****
	public enum RequestMissedCallResp {
		/**
		 * Each constant carries the int that getInt() returns, e.g. NO_REMOTE_MODE gives -1 and
		 * SNAPSHOT_FROM_PREFERENCES gives 1.
		 */
		INVALID_PARAMETER(-2),
		NO_REMOTE_MODE(-1),
		SNAPSHOT_FROM_REMOTE(0),
		SNAPSHOT_FROM_PREFERENCES(1);

		private final int value;
		private RequestMissedCallResp(int value) {
		        this.value = value;
		    }

		public int getInt() {
		       return value;
		    }  
		}
	
	// ***** constructor *****
	private UCFServiceManager() {
		// The list must exist before addSipIdService appends to it, and registration with the
		// message manager comes last so no callback can arrive before both lists are set up.
		this.services = new ArrayList<>();
		addSipIdService(); // add sip id "virtual service"
		this.serviceListeners = new ArrayList<>();
		UCFMessageManager.getInstance().addListener(this);
	}
	
	public void addListener(IServiceListener l) {
		// Duplicates are screened with equals, so a listener added twice is still notified only
		// once per event.
		if (!serviceListeners.contains(l)) {
			serviceListeners.add(l);
		}
	}
	
	public void removeListener(IServiceListener l) {
		if (serviceListeners.contains(l)) {
			serviceListeners.remove(l);
		}
	}
	
	// Add a special service with a contact for the sip Id used by the current user
	private void addSipIdService() {
		// Reads an Android string resource through the context held by UCFCustoms, so that context
		// must be set before the first getInstance() call.
		String sipIdName = UCFCustoms.getInstance().mContext.getString(R.string.cf_my_account);
		// Type UNDEFINED puts this entry in the first group of getServicesOrderedByType and keeps
		// it out of getAllInSipCredentialsNoMaintenance, so it never counts toward the service
		// limit.
		UCFService sipIdService = new UCFService(EDeviceType.UNDEFINED.toString(), "sipid", UCFService.Type.UNDEFINED, sipIdName, "00:00:00:00:00:00", null, 0, 0, null, null, null, false);
		
		// Add a special contact for sip Id used by current user
		List<String> callTypeList = Collections.singletonList("smartphone");
		sipIdService.clearContactsForCallTypes(callTypeList);
		// The list holds one element, so this is always "smartphone"; the contact gets the account
		// name and this service's id so getContactById and getServiceStatus can map it back here.
		String sipCallType = callTypeList.get(0);
		UCFServiceContact serviceContact = new UCFServiceContact();
		serviceContact.setCallType(sipCallType);
		serviceContact.setName(sipIdName);
		serviceContact.setServiceId(sipIdService.getId());
		sipIdService.addContacts(Arrays.asList(serviceContact));
		
		services.add(sipIdService);
	}
	
	// ***** list getter methods *****
	public List<UCFService> getServices() { return services; }
	
	// get services ordered by type, each group sorted by name
	public List<UCFService> getServicesOrderedByType() {
		// Each group comes from getServicesByType, which returns a fresh list, so sorting a group
		// never reorders the stored services. Groups follow the fixed type order below and are
		// sorted by name with String.compareTo, which is case-sensitive, so "Zeta" sorts before
		// "alpha".
		List<UCFService> orderedServices = new ArrayList<>();
		
		// 0) sip id service set by default the name (highest priority)
		List<UCFService> undefinedServiceList = getServicesByType(UCFService.Type.UNDEFINED);
		Collections.sort(undefinedServiceList, (o1, o2) -> o1.getName().compareTo(o2.getName()));
		orderedServices.addAll(undefinedServiceList);
		// 1) CFWA
		List<UCFService> cfwaServiceList = getServicesByType(UCFService.Type.SER_PHASE_A);
		Collections.sort(cfwaServiceList, (o1, o2) -> o1.getName().compareTo(o2.getName()));
		orderedServices.addAll(cfwaServiceList);
		// 2) CFWB
		List<UCFService> cfwbServiceList = getServicesByType(UCFService.Type.SER_PHASE_B);
		Collections.sort(cfwbServiceList, (o1, o2) -> o1.getName().compareTo(o2.getName()));
		orderedServices.addAll(cfwbServiceList);
		// 3) ExternalPhone
		List<UCFService> ext1083ServiceList = getServicesByType(UCFService.Type.SER_1083_83);
		Collections.sort(ext1083ServiceList, (o1, o2) -> o1.getName().compareTo(o2.getName()));
		orderedServices.addAll(ext1083ServiceList);
		// 4) SipPort0
		List<UCFService> sp0ServiceList = getServicesByType(UCFService.Type.SER_1760_16);
		Collections.sort(sp0ServiceList, (o1, o2) -> o1.getName().compareTo(o2.getName()));
		orderedServices.addAll(sp0ServiceList);
		// 5) SIpPort1
		List<UCFService> sp1ServiceList = getServicesByType(UCFService.Type.SER_1760_31);
		Collections.sort(sp1ServiceList, (o1, o2) -> o1.getName().compareTo(o2.getName()));
		orderedServices.addAll(sp1ServiceList);
		
		// 6) 1060 services
		List<UCFService> serviceList1060 = getServicesByType(UCFService.Type.SER_1060);
		Collections.sort(serviceList1060, (o1, o2) -> o1.getName().compareTo(o2.getName()));
		orderedServices.addAll(serviceList1060);
		
		// 7) All other services
		
		for (UCFService service : services) {
			// Services of any type not listed above are appended in their stored order after the
			// sorted groups.
			if (!orderedServices.contains(service)) {
				orderedServices.add(service);
			}
		}
		
		return orderedServices;
	}
	
	// ***** service add/remove/replace methods *****
	public void addService(UCFService service) {
		Log.d("[UCFServiceManager] Adding single service...");
		
		// A service whose id is already stored is not added, but its credentials still trigger a
		// push below if it has incoming ones.
		addServiceToList(service);
		// send sip registrations if any
		if (service.areInSipCredentialsAvailable()) {
			sendUpdatedInSipCredentials();
		}
	}
	
	/**
	 * Matches by id and removes the first hit; the break right after the removal stops the
	 * for-each before it can throw ConcurrentModificationException. Unlike removeService(String),
	 * this overload does not push credentials.
	 */
	public boolean removeService(UCFService service) {
		boolean deleted = false;
		for (UCFService srv : services) {
			if (service.getId().equals(srv.getId())) {
				services.remove(srv);
				deleted = true;
				break;
			}
		}
		return deleted;
	}
	
	public boolean removeService(String uid, Integer channel) {
		boolean deleted = false;
		// A null channel or a null or empty uid is rejected up front and the method returns false.
		if (channel == null || uid == null || uid.isEmpty()) {
			Log.w("[UCFServiceManager] removeService ignored! Invalid parameter.");
		} else {
			for (UCFService service : services) {
				// Both the device UID and the channel must match; only the first matching service
				// is removed.
				if (service.getDeviceUID().equals(uid) && service.getChannelNumber() == channel) {
					services.remove(service);
					deleted = true;
					Log.d("[UCFServiceManager] the service with uid=." + uid + " and channel=" + channel + "has been removed");
					break;
				}
			}
		}
		return deleted;
	}
	
	public void addOrReplaceService(UCFService service) {
		Log.d("[UCFServiceManager] Adding or replacing single service...");
		
		// Removing the stored entry with the same id first lets the new object replace it; the
		// replacement ends up at the end of the list.
		if (containsService(service)) { removeService(service); }
		
		addServiceToList(service);
		// send sip registrations if any
		if (service.areInSipCredentialsAvailable()) {
			sendUpdatedInSipCredentials();
		}
	}
	
	public void addServices(List<UCFService> servicesToAdd) {
		Log.d("[UCFServiceManager] Adding multiple services...");
		
		boolean sipCredentialsPresent = false;
		for (UCFService service : servicesToAdd) {
			addServiceToList(service);
			// if at least one of the added services has in sip credentials available, communicate them
			if (!sipCredentialsPresent) { sipCredentialsPresent = service.areInSipCredentialsAvailable(); }
		}
		
		if (sipCredentialsPresent) {
			sendUpdatedInSipCredentials();
		}
	}
	
	public void addOrReplaceServices(List<UCFService> servicesToAdd) {
		Log.d("[UCFServiceManager] Adding or replacing multiple services...");
		
		boolean sipCredentialsPresent = false;
		for (UCFService service : servicesToAdd) {
			// The stored copy is dropped before adding, so the later duplicate check in
			// addServiceToList does not block the new object.
			if (containsService(service)) { services.remove(service); }
			addServiceToList(service);
			// if at least one of the added services has in sip credentials available, communicate them
			if (!sipCredentialsPresent) { sipCredentialsPresent = service.areInSipCredentialsAvailable(); }
		}
		
		if (sipCredentialsPresent) {
			sendUpdatedInSipCredentials();
		}
	}
	
	/**
	 * The one place where duplicate ids are screened for every add path.
	 */
	private void addServiceToList(UCFService service) {
		// do nothing but inform if already added
		if (containsService(service)) { Log.d("[UCFServiceManager] Already added service. Nothing to do"); }
		else { services.add(service); }
	}
	
	// ***** service getter methods *****
	public List<UCFService> getServicesByAlarmManagementMode(UCFDevice.EAlarmManagementMode mode) {
		List<UCFService> l = new ArrayList<>();
		for (UCFService s : services) {
			// Services without a device never match any mode.
			if (s.getDevice() != null && s.getDevice().getAlarmManagementMode() == mode) { l.add(s); }
		}
		
		return l;
	}
	
	public List<UCFService> getServicesByType(UCFService.Type type) {
		List<UCFService> l = new ArrayList<>();
		for (UCFService s : services) {
			if (s.getType().equals(type)) { l.add(s); }
		}
		
		return l;
	}
	
	public UCFService getFirstServiceByType(UCFService.Type type) {
		List<UCFService> l = new ArrayList<>();
		for (UCFService s : services) {
			if (s.getType().equals(type)) { l.add(s); }
		}
		
		// Returns the first match in stored order, or null when no service has the type.
		return (!l.isEmpty()) ? l.get(0) : null;
	}
	
	public List<UCFService> getActiveCloudServices() {
		List<UCFService> l = new ArrayList<>();
		
		for (UCFService s : services) {
			if (s.isActiveCloud()) { l.add(s); }
		}
		
		return l;
	}
	
	public List<UCFService> get2VoiceActiveCloudServices() {
		List<UCFService> l = new ArrayList<>();
		
		for (UCFService s : services) {
			if (s.is2VoiceActiveCloud()) { l.add(s); }
		}
		
		return l;
	}
	
	public List<UCFService> getServicesByTypes(List<UCFService.Type> params) {
		List<UCFService> l = new ArrayList<>();
		for (UCFService s : services) {
			for (UCFService.Type p : params) {
				// A service is added once for each matching entry in params, so listing a type
				// twice returns its services twice.
				if (s.getType().equals(p)) { l.add(s); }
			}
		}
		return l;
	}

	public List<UCFService> getServicesByDeviceCapability(Integer capability) {
		List<UCFService> l = new ArrayList<>();
		for (UCFService s : services) {
			if (s.getDevice() != null && s.getDevice().hasCapability(capability)) { l.add(s); }
		}
		return l;
	}
	
	public UCFService getServiceById(String id) {
		for (UCFService s : services) {
			// Returns null when no id matches; the many *ForService methods below call straight
			// into the result, so they need an id that exists.
			if (s.getId().equals(id)) { return s; }
		}
		return null;
	}

	public UCFService getServiceByChannelNumber(UCFService.Type type,String id, int channelNumber) {
		for (UCFService s : services) {
			// The id may be either the device MAC address or the device UID; type and channel must
			// match as well.
			if (s.getType().equals(type) && ((s.getDeviceMacAddress() != null && s.getDeviceMacAddress().equals(id)) || (s.getDeviceUID() != null && s.getDeviceUID().equals(id))) && s.getChannelNumber() == channelNumber) {
				return s; 
			}
		}
		return null;
	}
	
	public UCFService getServiceByMacAddressOrUid(String uid, String macAddress, int channelNumber) {
		for (UCFService s : services) {
			// Channel must match, and then either the UID or the MAC address; the first service
			// passing both wins.
			if (s.getChannelNumber() == channelNumber && ((s.getDeviceUID() != null && s.getDeviceUID().equals(uid)) || (s.getDeviceMacAddress() != null && s.getDeviceMacAddress().equals(macAddress)))) {
				return s; 
			}
		}
		return null;
	}
	
	public UCFService getServiceByMacAddress(String macAddress) {
		for (UCFService s : services) {
			if (s.getDeviceMacAddress() != null && s.getDeviceMacAddress().equals(macAddress)) { return s; }
		}
		return null;
	}
	
	public EDeviceType getServiceDeviceTypeByMacAddress(String macAddress) {
		for (UCFService s : services) {
			if (s.getDeviceMacAddress() != null && s.getDeviceMacAddress().equals(macAddress)) { return s.getDevice().getDeviceType(); }
		}
		// UNDEFINED is returned when no service has this MAC address.
		return EDeviceType.UNDEFINED;
	}
	
	public UCFService getServiceBySipUsername(String username) {
		UCFService s = getServiceByInSipUsername(username);
		// Incoming credentials are searched first; outgoing ones only when no incoming username
		// matches.
		return s == null ? getServiceByOutSipUsername(username) : s;
	}
	
	public UCFService getServiceByInSipUsername(String username) {
		for (UCFService s : services) {
			if (s.areInSipCredentialsAvailable() && s.getInSipCredentials().getUsername() != null && s.getInSipCredentials().getUsername().equals(username)) { return s; }
		}
		return null;
	}
	
	public UCFService getServiceByOutSipUsername(String username) {
		for (UCFService s : services) {
			if (s.areOutSipCredentialsAvailable() && s.getOutSipCredentials().getUsername() != null && s.getOutSipCredentials().getUsername().equals(username)) { return s; }
		}
		return null;
	}
	
	public  List<UCFService> getServicesForAutoinsertion () {
		List<UCFService> l = new ArrayList<>();
		for (UCFService s : services) {
			// Non-1060 services qualify by having outgoing credentials, 1060 services by having
			// calling-station contacts.
			if ( ((s.getType() != UCFService.Type.SER_1060 && s.areOutSipCredentialsAvailable())
				|| s.getType() == UCFService.Type.SER_1060 && s.hasCallingStationContacts()) )
			{
				// A service qualifies if it has no device or its device lacks channel flag 1,
				// which the log names low power mode.
				if (s.getDevice() == null || !s.getDevice().hasChannelFlag(1)) { l.add(s); }
				else { Log.d("[UCFServiceManager] getServicesForAutoinsertion service with id=" + s.getId() + " ignored because it is in low power mode!"); }
			}
		}

		return l;
	}
	
	// ***** service remove methods *****
	public void removeService(String serviceId) {
		for (UCFService s : services) {
			if (s.getId().equals(serviceId)) {
				services.remove(s);
				// Credentials are pushed only when the removed service carried incoming ones; the
				// break keeps the for-each from going on over the changed list.
				if (s.areInSipCredentialsAvailable()) { sendUpdatedInSipCredentials(); }
				break;
			}
		}
	}
	
	public void clearServices() {
		// Removes every service, the account service included, and pushes no credentials.
		services.clear();
	}
	
	public void clearCFWABServices() {
		boolean atLeastOne = false;
		// ListIterator.remove allows removal during the walk; one credential push follows if
		// anything was removed.
		ListIterator<UCFService> iter = services.listIterator();
		while (iter.hasNext()) {
			UCFService s = iter.next();
	        if (s.getType() == UCFService.Type.SER_PHASE_A || s.getType() == UCFService.Type.SER_PHASE_B) {
	            iter.remove();
	            atLeastOne = true;
	        }
	    }
		
		if (atLeastOne) { sendUpdatedInSipCredentials(); }
	}
	
	public void clearActiveCloudServices() {
		boolean atLeastOne = false;
		ListIterator<UCFService> iter = services.listIterator();
		while (iter.hasNext()) {
			if (iter.next().isActiveCloud()) { iter.remove(); atLeastOne = true; }
	    }
		
		if (atLeastOne) { sendUpdatedInSipCredentials(); }
	}
	
	// ***** check methods ****
	public boolean alreadyAssociated (String macAddressOrUid) {
		boolean result = false;

		for (UCFService s : services) {
			// Maintenance services never count, and the loop goes on after a hit, so the result is
			// true if any non-maintenance service matches by MAC or UID.
			if ((s.getDeviceMacAddress()!=null && s.getDeviceMacAddress().equals(macAddressOrUid)
			|| s.getDeviceUID()!=null && s.getDeviceUID().equals(macAddressOrUid)) && s.getType() != UCFService.Type.SER_MAINTENANCE) {
				result = true;
			}
		}
		
		return result;
	}
	
	public boolean containsService(UCFService service) {
		for (UCFService s : services) {
			if (service.getId().equals(s.getId())) {
				return true;
			}
		}
		return false;
	}
	
	// ***** sip credentials methods *****
	public void sendUpdatedInSipCredentials() {
		// Sends the whole current set of incoming credentials, not only the ones that changed, so
		// removals are reflected as well.
		UCFManager.getInstance().setServiceSipCredentials(getAllInSipCredentials());
	}
	
	public boolean areInSipCredentialsAvailableForService(String serviceId){
		return getServiceById(serviceId).areInSipCredentialsAvailable();
	}
	
	public boolean areOutSipCredentialsAvailableForService(String serviceId){
		return getServiceById(serviceId).areOutSipCredentialsAvailable();
	}
	
	public boolean areControlSipCredentialsAvailableForService(String serviceId){
		return getServiceById(serviceId).areControlSipCredentialsAvailable();
	}
	
	public UCFSipCredentials getInSipCredentialsForService(String serviceId) {
		return getServiceById(serviceId).getInSipCredentials();
	}
	
	public UCFSipCredentials getOutSipCredentialsForService(String serviceId) {
		return getServiceById(serviceId).getOutSipCredentials();
	}
	
	public UCFSipCredentials getControlSipCredentialsForService(String serviceId) {
		return getServiceById(serviceId).getControlSipCredentials();
	}
	
	public List<UCFSipCredentials> getAllInSipCredentials() {
		List<UCFSipCredentials> l = new ArrayList<>();
		for (UCFService s : services) {
			if (s.areInSipCredentialsAvailable()) { l.add(s.getInSipCredentials()); }
		}
		return l;
	}
	
	// skip unregistered services (equal to undefined) and maintenance services
	public List<UCFSipCredentials> getAllInSipCredentialsNoMaintenance() {
		List<UCFSipCredentials> l = new ArrayList<>();
		for (UCFService s : services) {
			// Leaves out the account service (UNDEFINED) and maintenance services.
			if (s.areInSipCredentialsAvailable() && s.getType() != UCFService.Type.UNDEFINED && s.getType() != UCFService.Type.SER_MAINTENANCE) { l.add(s.getInSipCredentials()); }
		}
		return l;
	}
	
	public List<UCFSipCredentials> getAllOutSipCredentials() {
		List<UCFSipCredentials> l = new ArrayList<>();
		for (UCFService s : services) {
			// No availability check here: one entry is added per service, so the list is as long
			// as the service list.
			l.add(s.getOutSipCredentials());
		}
		return l;
	}
	
	// ***** missed calls methods *****
	public UCFMissedCall getLastMissedCallForService(String serviceId) {
		return getServiceById(serviceId).getLastMissedCall();
	}
	
	public UCFMissedCall getMissedCall(String missedCallId) {
		// Searches the missed calls of all services flattened in stored order and returns the
		// first whose id matches.
		for (UCFMissedCall mc : getAllMissedCalls()) {
			if (mc.getId().equals(missedCallId)) {
				return mc;
			}
		}
		return null;
	}
	
	public UCFMissedCall getMissedCall(String serviceId, Long ts) {
		for (UCFMissedCall mc : getAllMissedCalls()) {
			// Both the service id and the timestamp must match; calls without either are skipped.
			if (mc.getServiceId() != null && mc.getServiceId().equals(serviceId) && mc.getTs() != null && mc.getTs().equals(ts)) {
				return mc;
			}
		}
		return null;
	}
	
	public void setMissedCallsForService(String serviceId, List<UCFMissedCall> missedCalls) {
		 getServiceById(serviceId).setMissedCalls(missedCalls);
	}
	
	public void clearMissedCallsForService(String serviceId) {
		getServiceById(serviceId).clearMissedCalls();
	}
	
	// ***** alarms methods *****
	public UCFAlarm getLastAlarmForService(String serviceId) {
		return getServiceById(serviceId).getLastAlarm();
	}
	
	public void setAlarmsForService(String serviceId, List<UCFAlarm> alarms) {
		getServiceById(serviceId).setAlarms(alarms);
	}
	
	public void clearAlarmsForService(String serviceId) {
		getServiceById(serviceId).clearAlarms();
	}

	// ***** global information methods *****
	public List<UCFMissedCall> getAllMissedCalls() {
		List<UCFMissedCall> l = new ArrayList<>();
		for (UCFService s : services) {
			if (s.hasMissedCalls()) {
				l.addAll(s.getMissedCalls());
			}
		}
		return l;
	}
	
	public List<UCFAlarm> getAllAlarms() {
		List<UCFAlarm> l = new ArrayList<>();
		for (UCFService s : services) {
			if (s.hasAlarms()) {
				l.addAll(s.getAlarms());
			}
		}
		return l;
	}
	
	public UCFAlarm getAlarmById(String alarmId) {
		for (UCFService s : services) {
			// Asks each service in turn and returns the first alarm found.
			UCFAlarm alarm = s.getAlarmById(alarmId);
			if (alarm != null) { return alarm; }
		}
		return null;
	}
	
	// ***** contact methods *****
	// return all contacts from all services ordered by services type and no low power flag if specified
	public List<UCFServiceContact> getAllContacts(List<String> callFilters, boolean callOnlyInactive) {
		// A null name filter accepts every name.
		return getAllContacts(callFilters, null, callOnlyInactive);
	}
	
	public List<UCFServiceContact> getAllContacts(List<String> callFilters, String nameFilter, boolean callOnlyInactive) {
		List<UCFServiceContact> list = new ArrayList<>();
		// Contacts come out grouped by the service order of getServicesOrderedByType, so the
		// account contact is listed first.
		List<UCFService> orderedServices = getServicesOrderedByType();
		
		for (UCFService s : orderedServices) {
			// The empty branch skips a service when only inactive ones are wanted and its channel
			// flag 1 is set.
			if (callOnlyInactive && s.hasChannelFlag(1)); // skip because low power is active
			else if (s.hasContacts()) {
				for (UCFServiceContact sc : s.getContacts()) {
					// A null call filter accepts all call types, and a null or empty name filter
					// accepts all names; names match as a case-insensitive substring, so "ann"
					// matches "Joanna".
					if ((callFilters == null || callFilters.contains(sc.getCallType()))
						&& (nameFilter == null || nameFilter.isEmpty() || sc.getName().toUpperCase().contains(nameFilter.toUpperCase())))
					{
						list.add(sc);
					}
				}
			}
		}
		return list;
	}
	
	public UCFServiceContact getContactById(String contactId) {
		UCFServiceContact contact;
		for (UCFService s : services) {
			contact = s.getContactById(contactId);
			if (contact != null) { return contact; }
		}
		return null;
	}
	
	// ***** RETURN CURRENT SERVICE STATUS GIVEN A CONTACT *****
	public int getServiceStatus(String contactId) {
		for (UCFService s : services) {
			// The first service that owns the contact and has a device gives the state; -1 means
			// no such service.
			if (s.getContactById(contactId) != null && s.getDevice() != null) {
				return s.getDevice().getServiceState();
			}
		}
		return -1;
	}
	
	// ***** checks *****
	public boolean isMaxActivatedServicesReached() {
		// Counts incoming credentials, leaving out the account and maintenance services; with four
		// such services this returns true.
		return getAllInSipCredentialsNoMaintenance().size() >= 4; // maximum 4 services
	}
	
	// ***** missed call *****
	public RequestMissedCallResp requestMissedCallSnapshot(String missedCallUid, boolean force) {
		RequestMissedCallResp retValue = RequestMissedCallResp.INVALID_PARAMETER;

		// A null or empty id leaves the INVALID_PARAMETER result, and so does an id that matches
		// no loaded missed call.
		if (!(missedCallUid == null || missedCallUid.isEmpty())) {
			// try to load from preferences
			String base64Snapshot = UCFCustoms.getInstance().getMissedCallSnapshot(missedCallUid);
			// A cached snapshot is used unless force is set; the lookup inside
			// updateMissedCallSnapshot needs the id to match a loaded missed call.
			if (base64Snapshot != null && !force) {
				retValue = RequestMissedCallResp.SNAPSHOT_FROM_PREFERENCES;
				updateMissedCallSnapshot(missedCallUid, base64Snapshot);
			} else {
				UCFMissedCall mc = getMissedCall(missedCallUid);
				if (mc != null) {
					// check if we're in remote mode for the input filter
					UCFService s = UCFMessageManager.getInstance().getServiceByIdAndCapability(mc.getServiceId(), 1);
					// The request is sent when no service with capability 1 matches, it has no
					// device, its state is 1, or force is set; otherwise NO_REMOTE_MODE is
					// returned.
					if (s == null || s.getDevice() == null || s.getDevice().getServiceState() == 1 || force) {
						// request the snapshot of this missed call from the device
						UCFMessageManager.getInstance().send1060MissedCallImageRequest(mc.getServiceId(), mc.getTs());
						retValue = RequestMissedCallResp.SNAPSHOT_FROM_REMOTE;
					} else {
						retValue = RequestMissedCallResp.NO_REMOTE_MODE;
					}
				}
			}
		}
		return retValue;
	}

	@Override
	public void onMissedCallsReceived() {
		// Relays the message manager callback to each registered listener.
		for (IServiceListener l : serviceListeners) {
			l.onMissedCallsUpdated();
		}
	}

	@Override
	public void onMissedCallImageReceived(String missedCallServiceId, Long missedCallTs, String base64Image) {
		// The reply is matched by the service id and timestamp sent with the request.
		UCFMissedCall mc = getMissedCall(missedCallServiceId, missedCallTs);
		if (mc != null) {
			String missedCallId = mc.getId();
			// save snapshot in preferences
			UCFCustoms.getInstance().setMissedCallSnapshot(missedCallId, base64Image);
			updateMissedCallSnapshot(missedCallId, base64Image);
		}
	}

	private void updateMissedCallSnapshot(String missedCallUid, String base64SnapshotImage) {
		// Looks the call up again by id, attaches the image, then tells every listener that the
		// missed calls changed.
		UCFMissedCall mc = getMissedCall(missedCallUid);
		mc.setBase64Snapshot(base64SnapshotImage);

		for (IServiceListener sl : serviceListeners) {
			sl.onMissedCallsUpdated();
		}
	}

	@Override
	public void onAlarmsReceived() {
		for (IServiceListener l : serviceListeners) {
			l.onAlarmsUpdated();
		}
	}

	@Override
	public void onAvailableServiceContactsReceived(String serviceId, List<UCFServiceContact> contacts) {
		// The service id and contact list are not used here; listeners only learn that contacts
		// changed and must read them again.
		for (IServiceListener l : serviceListeners) {
			l.onContactsUpdated();
		}
	}

	// ***** MISCELLANEUS PART *****
	public void destroy() {
		// The check avoids creating a message manager just to detach from it; clearing instance
		// makes the next getInstance() build a fresh manager.
		if (UCFMessageManager.isInstantiated()) {
			UCFMessageManager.getInstance().removeListener(this);
		}
		instance = null;
	}
}
