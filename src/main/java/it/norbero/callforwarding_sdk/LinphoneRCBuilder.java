/*
 * Writes one of two fixed Linphone configuration texts into the app's private files directory.
 * writeCodecConfig and writeSettingsConfig each hand their template to writeConfigFile, which
 * deletes any file at the given path and then writes the text under that path's file name through
 * Context.openFileOutput.
 */
package it.norbero.callforwarding_sdk;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class provides static methods to write the Linphone configuration
 * files from the built-in templates below.
 */
final class LinphoneRCBuilder 
{
	/**
	 * Codec template in INI form; among the codec sections only PCMA and PCMU audio and H264 and
	 * H263-1998 video have enabled=1, and the rest are written disabled.
	 */
	private static String codecConfig = "[net]\ndownload_bw=380\nupload_bw=380\n\n[sip]\ncontact=sip:unknown@unknown-host\nuse_ipv6=1\nkeepalive_period=30000\nregister_only_when_network_is_up=1\nuse_rfc2833=0\nuse_info=1\nsip_port=-1\nsip_tcp_port=-1\nsip_tls_port=-1\n\n[video]\nsize=qvga\n\n[app]\ntunnel=disabled\ndebug=1\n\n[tunnel]\nhost=\nport=443\n\n[audio_codec_0]\nmime=opus\nrate=48000\nchannels=2\nenabled=0\n\n[audio_codec_1]\nmime=SILK\nrate=16000\nchannels=1\nenabled=0\n\n[audio_codec_2]\nmime=speex\nrate=16000\nchannels=1\nenabled=0\n\n[audio_codec_3]\nmime=speex\nrate=8000\nchannels=1\nenabled=0\n\n[audio_codec_4]\nmime=PCMA\nrate=8000\nchannels=1\nenabled=1\n\n[audio_codec_5]\nmime=PCMU\nrate=8000\nchannels=1\nenabled=1\n\n[audio_codec_6]\nmime=iSAC\nrate=16000\nchannels=1\nenabled=0\n\n[audio_codec_7]\nmime=SILK\nrate=24000\nchannels=1\nenabled=0\n\n[audio_codec_8]\nmime=SILK\nrate=12000\nchannels=1\nenabled=0\n\n[audio_codec_9]\nmime=SILK\nrate=8000\nchannels=1\nenabled=0\n\n[audio_codec_10]\nmime=speex\nrate=32000\nchannels=1\nenabled=0\n\n[audio_codec_11]\nmime=AMR-WB\nrate=16000\nchannels=1\nenabled=0\n\n[audio_codec_12]\nmime=AMR\nrate=8000\nchannels=1\nenabled=0\n\n[audio_codec_13]\nmime=iLBC\nrate=8000\nchannels=1\nenabled=0\n\n[audio_codec_14]\nmime=G729\nrate=8000\nchannels=1\nenabled=0\n\n[audio_codec_15]\nmime=L16\nrate=44100\nchannels=1\nenabled=0\n\n[audio_codec_16]\nmime=G722\nrate=8000\nchannels=1\nenabled=0\n\n[audio_codec_17]\nmime=GSM\nrate=8000\nchannels=1\nenabled=0\n\n[video_codec_0]\nmime=VP8\nrate=90000\nenabled=0\n\n[video_codec_1]\nmime=H264\nrate=90000\nenabled=1\nrecv_fmtp=profile-level-id=42801F\n\n[video_codec_2]\nmime=MP4V-ES\nrate=90000\nenabled=0\nrecv_fmtp=profile-level-id=3\n\n[video_codec_3]\nmime=H263\nrate=90000\nenabled=0\n\n[video_codec_4]\nmime=H263-1998\nrate=90000\nenabled=1\nrecv_fmtp=CIF=1;QCIF=1\n";
	/**
	 * Settings template; its root CA and ring file entries are absolute paths under one fixed
	 * package data directory, so they stay the same whichever package writes the file.
	 */
	private static String settingsConfig = "[net]\nmtu=1300\nstun_server=\n\n[sip]\nincoming_calls_early_media=0\nguess_hostname=1\ninc_timeout=60\nsip_port=-1\nsip_tcp_port=-1\nsip_tls_port=-1\nin_call_timeout=120\nregister_only_when_network_is_up=1\nauto_net_state_mon=0\nmedia_encryption_mandatory=0\nauto_answer_replacing_calls=1\nping_with_options=0\nvfu_with_info=0\nroot_ca=/data/data/it.norbero.sampleapp/files/rootca.pem\n\n[app]\nuse_janitor=1\nuse_wizard=1\noutdoor_transport=TLS\n\n[rtp]\naudio_rtp_port=-1\nvideo_rtp_port=-1\naudio_jitt_comp=60\nvideo_jitt_comp=60\nnortp_timeout=30\ndisable_upnp=1\ndownload_ptime=0\naudio_adaptive_jitt_comp_enabled=1\nvideo_adaptive_jitt_comp_enabled=1\n\n[sound]\nplayback_dev_id=\nringer_dev_id=\ncapture_dev_id=\nremote_ring=/data/data/it.norbero.sampleapp/files/ringback.wav\nlocal_ring=/data/data/it.norbero.sampleapp/files/oldphone_mono.wav\ndtmf_player_amp=0.1\nsend_ringback_without_playback=1\nringback_tone=/data/data/it.norbero.sampleapp/files/empty.wav\n\n[misc]\nmax_calls=1\n\n[video]\ncapture=1\ndisplay=1\nautomatically_initiate=1\nautomatically_accept=1\n\n[in-app-purchase]\nserver_url=https://sip.vendor.example/xmlrpc.php?origin={origin}\n\n[wizard]\ndomain=sip.vendor.example\nproxy=sip.vendor.example\nexpires=3600\npassword_length=6\nusername_length=6\nusername_max_length=15\npassword_max_length=15";

	
	final static void writeCodecConfig(Context cont, String dst) throws IOException {
		writeConfigFile(cont, dst, codecConfig);
	}
	
	private static void writeConfigFile(Context context, String dst, String confFile) throws IOException {
		File file = new File(dst);
		// Removes the file at the full dst path first; the boolean result of delete is ignored, so
		// a failed delete does not stop the write.
		if (file.exists()) {
			file.delete();
		}
		// Only the name part of dst is used, so output always goes to the context's files
		// directory: for dst "/sdcard/x/linphonerc" the file written is getFilesDir()/linphonerc,
		// and MODE_PRIVATE replaces any content already there.
		FileOutputStream fOut = context.openFileOutput(new File(dst).getName(), Context.MODE_PRIVATE);
		// getBytes uses the platform default charset; the templates are plain ASCII, so each
		// character becomes one byte.
		byte[] buffer = confFile.getBytes();
		fOut.write(buffer,0,buffer.length);
		fOut.flush();
		// An IOException from write or flush reaches the caller before this close runs.
		fOut.close();
	}
	
	final static void writeSettingsConfig(Context cont, String dst) throws IOException {
		writeConfigFile(cont, dst, settingsConfig);
	}	
}
