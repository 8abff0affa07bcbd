/*
 * Maps each step of the device configuration wizard to the full class name of the activity that
 * shows it, so each page can work out the next page at run time and launch it by reflection. The
 * map is static and shared by every wizard activity. It must be filled through
 * initializeWiardPagesInfo before any page looks up a step, and the first page does this in its
 * onCreate. Each page records its own step with setPageInfo, then asks the selected device for the
 * following step, which getClassNameByStep turns into a class name.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;

import java.util.HashMap;
import java.util.Map;

public class CDeviceConfigurationWizardBase extends UCFGenericActivity {

	/**
	 * Step this page represents. It stays unknown until the subclass calls setPageInfo, and it is
	 * passed to the device when asking which step comes next.
	 */
	protected EDviceConfigurationStep wizard_page = EDviceConfigurationStep.unknown;

	protected String pageClassName;

	/**
	 * Static, so entries put in by one activity are visible to every later wizard page in the same
	 * process.
	 */
	private static  Map<EDviceConfigurationStep, String> wizardPages = new HashMap<>();
		
	/**
	 * Calling this again only overwrites the same keys with the same values, so repeated calls
	 * leave the map unchanged.
	 */
	protected void initializeWiardPagesInfo() {
		if (wizardPages != null) {

			wizardPages.put(EDviceConfigurationStep.choice_of_device, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep1");
			wizardPages.put(EDviceConfigurationStep.scan_qr_code, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep2");
			wizardPages.put(EDviceConfigurationStep.info_sub1, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep2InfoSub1");
			wizardPages.put(EDviceConfigurationStep.info_sub2, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep2InfoSub2");
			wizardPages.put(EDviceConfigurationStep.info_sub3, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep2InfoSub3");
			wizardPages.put(EDviceConfigurationStep.enter_device_installation_name, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep3");
			wizardPages.put(EDviceConfigurationStep.check_device_configuration_status, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep4");
			wizardPages.put(EDviceConfigurationStep.connect_to_device_hotspot, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep5");
			wizardPages.put(EDviceConfigurationStep.enter_device_name, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep6");
			wizardPages.put(EDviceConfigurationStep.choose_connection_type, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep7");
			wizardPages.put(EDviceConfigurationStep.switch_off_wifi_connection_interval, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep8");
			wizardPages.put(EDviceConfigurationStep.ip_routing_options, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep9");
			wizardPages.put(EDviceConfigurationStep.select_video_quality, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep10");
			wizardPages.put(EDviceConfigurationStep.alarm_trigger_message, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep11");
			wizardPages.put(EDviceConfigurationStep.other_config, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep12");
			wizardPages.put(EDviceConfigurationStep.send_config_to_device, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep13");
			wizardPages.put(EDviceConfigurationStep.configuration_successful, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep14");

		}
	}

	protected void setPageInfo(EDviceConfigurationStep wizard_page, String pageClassName){
		this.wizard_page = wizard_page;
		this.pageClassName = pageClassName;
	}

	/**
	 * Returns an empty string for a step with no entry, for example unknown. Callers pass the
	 * result to Class.forName, which then throws ClassNotFoundException; the callers catch it, so
	 * no page is started.
	 */
	protected String getClassNameByStep(EDviceConfigurationStep step){
		return ((wizardPages != null) && wizardPages.containsKey(step) ) ? wizardPages.get(step) : "";

	}
}
