package cz.dorvezo.cloudsoftphone.content;

import android.net.Uri;
import android.text.TextUtils;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.content.Setting;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The cloud softphone's context: URL parameters, URL commands and provisioning from XML.
 */
public class CloudphoneContext extends SoftphoneGuiContext {
	private static final Log LOG = new Log(CloudphoneContext.class);
	/** A URL parameter: a setting name between percent signs, e.g. %provCode%. */
	private static final Pattern URL_PARAM = Pattern.compile("%(\\w+)%");

	public final Setting provCode = new Setting("provCode", "");
	public final Setting eulaUrl = new Setting("eulaUrl", "");
	/** Non-empty once a reset was asked for; CloudphoneApplication.resetIfRequested reads it. */
	public final Setting resetRequested = new Setting("resetRequested", "");

	public static CloudphoneContext instance() {
		// Throws ClassCastException if the current instance is a plain GuiContext;
		// CloudphoneApplication.onCreate makes a CloudphoneContext.
		return (CloudphoneContext) GuiContext.instance();
	}

	public String replaceUrlParams(String url) {
		Matcher matcher = URL_PARAM.matcher(url);
		// StringBuffer, because appendReplacement takes one on every Android version.
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			// Each %name% becomes the current value of that setting, and an unset one becomes
			// empty: "a?c=%provCode%" with provCode AB1 gives "a?c=AB1". quoteReplacement keeps $
			// and \ in values literal.
			matcher.appendReplacement(result, Matcher.quoteReplacement(new Setting(matcher.group(1), "").get()));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * Handles this app's URL commands; the only one is "reset" (e.g. "cloudphone://reset" or
	 * "reset"), which marks a reset as requested. Returns false for anything else.
	 */
	public boolean handleUrlCommand(String uri) {
		Uri parsed = Uri.parse(uri);
		String command = parsed.getHost() != null ? parsed.getHost() : parsed.getSchemeSpecificPart();
		if (!"reset".equalsIgnoreCase(command)) {
			return false;
		}
		// Only marks the request; the clearing happens in CloudphoneApplication.resetIfRequested.
		resetRequested.set("1");
		return true;
	}

	/** Sets each child element of the XML as the setting of that name. */
	public static void setExternalProvisioning(Xml xml) {
		for (Map.Entry<String, String> entry : xml.getChildValues().entrySet()) {
			// Every child element name becomes a setting name, overwriting any value already
			// stored under it.
			new Setting(entry.getKey(), "").set(entry.getValue());
		}
	}

	/** Like setExternalProvisioning, and also writes the values to the provisioning file. */
	public static void setGlobalExternalProvisioning(Xml xml) {
		setExternalProvisioning(xml);
		StringBuilder text = new StringBuilder("<provisioning>");
		for (Map.Entry<String, String> entry : xml.getChildValues().entrySet()) {
			// Values are escaped; names come from parsed elements, so they are already valid
			// names. No children gives "<provisioning></provisioning>".
			text.append('<').append(entry.getKey()).append('>').append(TextUtils.htmlEncode(entry.getValue()))
					.append("</").append(entry.getKey()).append('>');
		}
		text.append("</provisioning>");
		// FileOutputStream replaces any existing file. On a write error the settings have already
		// changed and only a log line records it.
		try (OutputStream out = new FileOutputStream(CloudphoneApplication.instance().getProvisioningFile())) {
			out.write(text.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			LOG.error("Cannot write the provisioning file: " + e.getMessage());
		}
	}

	public static File getDownloadedThemeZip() {
		return new File(Application.instance().getFilesDir(), "theme.zip");
	}
}
