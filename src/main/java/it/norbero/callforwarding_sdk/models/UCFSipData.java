/*
 * Gathers the SIP credentials known to the app: one app-instance set, the current set of the
 * personal SIP data, and a list of per-service sets. getAllSipCredentials flattens them into a new
 * list in that order, skipping any source that is null. containsSipCredentialsUsername scans that
 * flattened list for an exact username match.
 */
package it.norbero.callforwarding_sdk.models;

import java.util.ArrayList;
import java.util.List;

public class UCFSipData {
    UCFSipCredentials appInstanceSipCredentials;
    UCFPersonalSipData personalSipData;
    List<UCFSipCredentials> serviceSipCredentials;

    public UCFSipCredentials getAppInstanceSipCredentials() {
        return appInstanceSipCredentials;
    }

    public void setAppInstanceSipCredentials(UCFSipCredentials appInstanceSipCredentials) {
        this.appInstanceSipCredentials = appInstanceSipCredentials;
    }

    public UCFPersonalSipData getPersonalSipData() {
        return personalSipData;
    }

    public void setPersonalSipData(UCFPersonalSipData personalSipData) {
        this.personalSipData = personalSipData;
    }

    public List<UCFSipCredentials> getServiceSipCredentials() {
        return serviceSipCredentials;
    }

    public void setServiceSipCredentials(List<UCFSipCredentials> serviceSipCredentials) {
        this.serviceSipCredentials = serviceSipCredentials;
    }

    public List<UCFSipCredentials> getAllSipCredentials() {
        List<UCFSipCredentials> allSipCredentials = new ArrayList<>();
        if(appInstanceSipCredentials != null) {
            allSipCredentials.add(appInstanceSipCredentials);
        }
        if(personalSipData != null) {
            // Adds whatever getCurrentSipCredentials returns, so that element comes from the
            // personal data object rather than from this class.
            allSipCredentials.add(personalSipData.getCurrentSipCredentials());
        }
        if(serviceSipCredentials != null) {
            for (UCFSipCredentials sipCredentials : serviceSipCredentials) {
                allSipCredentials.add(sipCredentials);
            }
        }
        return allSipCredentials;
    }

    /**
     * Rebuilds the combined list on each call and returns true at the first credential whose
     * username equals the argument.
     */
    public boolean containsSipCredentialsUsername(String username) {
        for(UCFSipCredentials s : getAllSipCredentials()) {
            if(s.getUsername().equals(username)) {
                return true;
            }
        }
        return false;
    }
}
