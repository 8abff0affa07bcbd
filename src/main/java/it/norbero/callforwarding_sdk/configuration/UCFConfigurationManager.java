/*
 * Reads or writes a device configuration over a TCP socket to the Wi-Fi gateway and reports back
 * through a listener. A constructor or sendConfiguration sets the shared config and then starts a
 * PutConfigTask. The task shows a progress dialog, turns config into JSON with Gson, and sends it
 * with the plain-text or encrypted exchange that the device's configuration protocol selects. Any
 * non-empty reply is parsed back into config and into the UCFConfiguration singleton. The
 * background exchange writes the connected flag, which is later read through connectionSucceeded;
 * when the task ends, the listener is notified and, after a successful reply, state in the service
 * and SDK managers is reset.
 */
package it.norbero.callforwarding_sdk.configuration;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import it.norbero.callforwarding_sdk.Crypt;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * CF Manager communication to device to set/get configuration.
 * Check the connection between Android and devices to set/get configuration.
 * @see IConfigurationSentListener
 */
public class UCFConfigurationManager {

    // ##############################################################
    //  CONSTANT key
    // ##############################################################
    private static final int CFW_1XXX_58A_PORT  = 4760;
    private static final int CFW_1083_83_PORT  = 4760;
    /**
     * Port for the plain-text CFWA exchange; the encrypted CFWBC exchange connects on
     * CFW_1XXX_58A_PORT instead.
     */
    private static final int CFW_XXXX_58_PORT  = 4759;

    // ##############################################################
    //  INSTANCE VARIABLES
    // ##############################################################
    private final Context ctx;
    /**
     * Built once from the device type; its configuration protocol decides which socket exchange
     * the task uses.
     */
    private final UCFDevice device;
    /**
     * Notified once per finished task, whether or not it succeeded; when it stays null, no
     * callback is made.
     */
    private IConfigurationSentListener listener;
    /**
     * Shared with PutConfigTask: it is sent as the request and replaced by the parsed reply, so
     * getReceivedConfiguration returns the outgoing object until a reply arrives.
     */
    private UCFConfiguration config = new UCFConfiguration();

    /**
     * Set true only after a socket exchange completes, and false on an unreachable gateway or any
     * exception; when the protocol matches neither exchange, it keeps its previous value.
     */
    private boolean connected = false;

    // ##############################################################
    //  Constructors
    // ##############################################################
    public UCFConfigurationManager(final Context ctx,
                                   final EDeviceType deviceType,
                                   IConfigurationSentListener configurationSentListener,
                                   boolean requestConfigOnCreate)
    {
        this.ctx = ctx;
        this.device = UCFDevice.convertToDevice(deviceType);
        this.listener = configurationSentListener;

        // The read is started from inside the constructor, after listener is assigned, so the
        // first callback can reach it; AsyncTask.execute must be called on the UI thread, so this
        // constructor must be too.
        if (requestConfigOnCreate)
            requestConfiguration();
    }

    public UCFConfigurationManager(final Context ctx, final EDeviceType deviceType, boolean requestConfigOnCreate)
    {
        this.ctx = ctx;
        this.device = UCFDevice.convertToDevice(deviceType);

        // The context also serves as listener only when it implements IConfigurationSentListener;
        // otherwise listener stays null.
        if (ctx instanceof IConfigurationSentListener)
            this.listener = (IConfigurationSentListener)ctx;

        if (requestConfigOnCreate)
            requestConfiguration();
    }

    // ##############################################################
    //  PRIVATE
    // ##############################################################

    private static String intToIp(int i) {
        // DhcpInfo packs the address with the first octet in the lowest byte, so the bytes are
        // read from low to high; for example 0x0101A8C0 gives 192.168.1.1.
        return (i & 0xFF ) + "." +
                ((i >> 8 ) & 0xFF) + "." +
                ((i >> 16 ) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    // ##############################################################
    //  PUBLIC
    // ##############################################################
    public boolean connectionSucceeded() {
        return connected;
    }

    public UCFConfiguration getReceivedConfiguration() {
        return this.config;
    }

    /**
     * Prepares the caller's object in place and makes it the config that the next task sends; the
     * action it carries then decides whether the task contacts the gateway.
     */
    private void setConfiguration(UCFConfiguration config, boolean isSpecial) {
        config.fillConfigurationForSending(isSpecial);
        this.config = config;
    }

    private void requestConfiguration() {
        // READ is one of only two actions that make doInBackground contact the gateway.
        this.config.setAction(EAction.READ);

        new PutConfigTask(ctx).execute();
    }

    /**
     * The result is not returned; it arrives later through the listener, connectionSucceeded and
     * getReceivedConfiguration.
     */
    public void sendConfiguration(UCFConfiguration config, boolean isESpecial) {
        this.setConfiguration(config, isESpecial);

        new PutConfigTask(ctx).execute();
    }

    private class PutConfigTask extends AsyncTask<Object,Object,Object>
    {

        private ProgressDialog pd;

        PutConfigTask(Context ctx)
        {
            pd = new ProgressDialog(ctx);
            pd.setTitle(UCFCustoms.getStringLoading());
            pd.setMessage(ctx.getString(UCFCustoms.getStringWait()));
        }

        @Override
        protected void onPreExecute()
        {
            // show can throw, for example when ctx cannot host a window; the failure is only
            // logged, so the exchange still runs without a dialog.
            try {
                pd.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground( Object... objects)
        {
            // With any other action the task does nothing here but still reaches onPostExecute and
            // notifies the listener.
            if (config.getAction() == EAction.WRITE || config.getAction() == EAction.READ)
            {
                String ip ;
                String response ;

                try
                {
                    // The configuration endpoint is taken to be the Wi-Fi gateway address from
                    // DHCP; no other host is tried.
                    ip = getGatewayIP();

                    InetAddress ia = InetAddress.getByName(ip);
                    // Returning here leaves config unchanged and marks the connection as failed.
                    if (!ia.isReachable(5000)) {
                        connected = false;
                        return null;
                    }

                    GsonBuilder gsonBuilder = new GsonBuilder();
                    // Gson keeps a serializer and a deserializer registered for the same type side
                    // by side, so each enum is written as its getValue number and read back
                    // through findByAbbr.
                    gsonBuilder.registerTypeAdapter(EVideoQuality.class, new VideoQualityDeserializer());
                    gsonBuilder.registerTypeAdapter(EVideoQuality.class, new VideoQualitySerializer());
                    gsonBuilder.registerTypeAdapter(EAction.class, new ActionDeserializer());
                    gsonBuilder.registerTypeAdapter(EAction.class, new ActionSerializer());
                    // HTML escaping is turned off so that characters such as < > = & are sent
                    // literally rather than as unicode escapes.
                    final Gson gson = gsonBuilder.disableHtmlEscaping().create();

                    String jsonConfig = gson.toJson(config);
                    if (Log.isEncryptionEnabled())
                        Log.d("[UCFConfigurationManager] CFW request ", jsonConfig);

                    // Send string via socket connection to the gateway, using the device's protocol
                    if (device.getConfigurationProtocol() == UCFDevice.EDevConfigurationProtocol.CFWA) {
                        response = sendToCFWA(ip, jsonConfig);
                    } else if (device.getConfigurationProtocol() == UCFDevice.EDevConfigurationProtocol.CFWBC) {
                        response = sendToCFWBC(ip, jsonConfig);
                    } else
                        response = "";

                    if (Log.isEncryptionEnabled())
                        Log.d("[UCFConfigurationManager] CFW response ", response);

                    // A null or empty reply, which the send methods return on failure, leaves
                    // config unchanged; otherwise the parsed reply replaces both config and the
                    // shared instance that onPostExecute compares against.
                    if (response != null && !response.equals("")) {
                        config = gson.fromJson(response, UCFConfiguration.class);
                        if (config.isEmpty() && config.isVidoora())
                            config.setCipSoundFunctionEnabled(true);
                        UCFConfiguration.setInstance(config);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    connected = false;
                }
            }
            return null;
        }

        protected String sendToCFWA(String ip, String request)
        {
            try {
                Socket client = new Socket();
                InetSocketAddress isa = new InetSocketAddress(ip, CFW_XXXX_58_PORT);
                client.connect(isa, 5000);

                // Autoflush is on, and println adds the newline that ends the single request line.
                PrintWriter send = new PrintWriter(client.getOutputStream(), true);
                send.println(request);
                send.flush();
                // Half-closing the output tells the device the request is complete, while the
                // input side stays open for the reply.
                client.shutdownOutput();

                BufferedReader receive = new BufferedReader(new InputStreamReader(client.getInputStream()));
                StringBuilder response = new StringBuilder();
                // The first readLine blocks until the reply starts; more lines are read only while
                // data is already buffered, and the line breaks are dropped when they are joined.
                response.append(receive.readLine());
                while (receive.ready()) {
                    response.append(receive.readLine());
                }
                send.close();
                receive.close();
                client.close();

                connected = true;
                // Tabs are stripped before parsing; an exception anywhere in the exchange yields
                // an empty string, which doInBackground treats as no reply.
                return response.toString().replace("\t", "");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                connected = false;
            }
            return "";
        }

        protected String sendToCFWBC(String ip, String request)
        {
            try {
                Socket client = new Socket();
                InetSocketAddress isa = new InetSocketAddress(ip, CFW_1XXX_58A_PORT);
                client.connect(isa, 5000);

                // The request goes out as Crypt-encrypted bytes rather than a text line, and
                // Crypt.decrypt turns the reply back into text below.
                byte[] bytes = Crypt.encrypt(request);

                BufferedOutputStream send = new BufferedOutputStream(client.getOutputStream());
                send.write(bytes, 0, bytes.length);
                send.flush();
                client.shutdownOutput();

                BufferedInputStream receive = new BufferedInputStream(client.getInputStream());

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[20000];
                int len = 0;
                // Reads in 20000-byte chunks until end of stream, which comes only when the device
                // closes its side, so the whole reply is collected before decryption.
                while ((len = receive.read(buf)) >= 0) {
                    if (len > 0)
                        baos.write(buf, 0, len);
                }

                send.close();
                receive.close();
                client.close();
                baos.flush();
                byte[] b = baos.toByteArray();
                baos.close();

                StringBuilder response = new StringBuilder();
                Crypt.decrypt(b, response);
                connected = true;

                return response.toString().replace("\t", "");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                connected = false;
            }
            return "";
        }

        @Override
        protected void onPostExecute(Object aBoolean) {
            super.onPostExecute(aBoolean);

            try {
                pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The listener is called even after a failure, so it must check connectionSucceeded
            // and getReceivedConfiguration itself.
            if (listener != null)
                listener.OnConfigurationSent(UCFConfigurationManager.this);
            // After a parsed reply, doInBackground stored this same object with setInstance, so
            // the equality holds and the service list and introduction flag are reset.
            if (connectionSucceeded() && getReceivedConfiguration() != null && getReceivedConfiguration().equals(UCFConfiguration.getInstance())) {
                UCFServiceManager.getInstance().clearCFWABServices();
                UCFManager.getInstance().setIntroductionRequested(true);
            }
        }
    }

    private String getGatewayIP()
    {
        // A gateway value of 0 gives the address 0.0.0.0.
        WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        int gateway = dhcpInfo.gateway;
        return intToIp(gateway);
    }

    // ##############################################################
    //  INTERNAL USE
    // ##############################################################

    private static class VideoQualityDeserializer implements JsonDeserializer<EVideoQuality> {
        public EVideoQuality deserialize(final JsonElement jsonElement, Type type,
                                         final JsonDeserializationContext deserializationContext)
                throws JsonParseException {
            // A JSON element that is not a number makes getAsInt throw; doInBackground catches
            // this as a failed exchange.
            return EVideoQuality.findByAbbr(jsonElement.getAsInt());
        }
    }

    private static class VideoQualitySerializer implements JsonSerializer<EVideoQuality> {

        @Override
        public JsonElement serialize(EVideoQuality videoQuality, Type type, JsonSerializationContext jsonSerializationContext) {
            // Writes the quality as its numeric value, the form VideoQualityDeserializer reads
            // back.
            return new JsonPrimitive(videoQuality.getValue());
        }
    }

    private static class ActionDeserializer implements JsonDeserializer<EAction> {
        public EAction deserialize(final JsonElement jsonElement, Type type,
                                         final JsonDeserializationContext deserializationContext)
                throws JsonParseException {
            return EAction.findByAbbr(jsonElement.getAsInt());
        }
    }

    private static class ActionSerializer implements JsonSerializer<EAction> {

        @Override
        public JsonElement serialize(EAction action, Type type, JsonSerializationContext jsonSerializationContext) {
            // Writes the action as its numeric value, the form ActionDeserializer reads back with
            // findByAbbr.
            return new JsonPrimitive(action.getValue());
        }
    }
}
