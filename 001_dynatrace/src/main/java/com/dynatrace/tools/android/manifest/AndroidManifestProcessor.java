/*
 * Rewrites a manifest file in place. It parses the XML namespace-aware, inserts each agent
 * permission that is missing, and sets android:name on the first application element when it has
 * none. It then writes the document back over the same file. A missing file or a missing
 * application element goes through warn, which logs the message or throws when failsOnWarning is
 * set. Parse, read and write errors always become GradleException.
 */
package com.dynatrace.tools.android.manifest;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.gradle.api.GradleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import unnamed.HookSignatures;

/**
 * Adds what the agent needs to a merged manifest: the permissions it sends its data with, and its
 * Application class where the app declares none. An app's own Application class stays, as the
 * lifecycle instrumentation covers it.
 */
public class AndroidManifestProcessor {

    private static final Logger logger = LoggerFactory.getLogger("ManifestInstrumentor");
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
    private static final String[] AGENT_PERMISSIONS = {"android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE"};

    private final boolean failsOnWarning;

    public AndroidManifestProcessor(boolean failsOnWarning) {
        this.failsOnWarning = failsOnWarning;
    }

    public void instrumentManifest(File manifestFile) {
        // A missing path, or one that is not a regular file, is only a warning, and nothing is
        // created.
        if (!manifestFile.isFile()) {
            warn("The manifest " + manifestFile + " does not exist. Cannot add the Dynatrace Application class to it");
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // getAttributeNS below looks attributes up by namespace URI, which needs a
            // namespace-aware parse.
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(manifestFile);
            Element manifest = document.getDocumentElement();

            NodeList applications = manifest.getElementsByTagName("application");
            // Only the first application element found at any depth counts, and application is
            // null when there is none. insertBefore with a null reference node appends, so in that
            // case the permissions go to the end of manifest.
            Element application = applications.getLength() > 0 ? (Element) applications.item(0) : null;
            for (String permission : AGENT_PERMISSIONS) {
                if (!hasPermission(manifest, permission)) {
                    Element usesPermission = document.createElement("uses-permission");
                    usesPermission.setAttributeNS(ANDROID_NAMESPACE, "android:name", permission);
                    // Each new uses-permission goes just before application. Missing permissions
                    // therefore end up in AGENT_PERMISSIONS order, ahead of the application
                    // element.
                    manifest.insertBefore(usesPermission, application);
                }
            }

            if (application == null) {
                warn("The manifest " + manifestFile + " has no application element. Cannot add the Dynatrace Application class to it");
            } else if (application.getAttributeNS(ANDROID_NAMESPACE, "name").isEmpty()) {
                application.setAttributeNS(ANDROID_NAMESPACE, "android:name", HookSignatures.DYNATRACE_APPLICATION_NAME);
            }

            // An identity Transformer serializes the DOM back over the input file. This runs even
            // when nothing was added.
            TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(document), new StreamResult(manifestFile));
        } catch (ParserConfigurationException | SAXException | IOException | TransformerException e) {
            throw new GradleException("Failed to instrument the manifest " + manifestFile, e);
        }
    }

    /**
     * Checks every uses-permission under manifest, at any depth, comparing the namespaced name
     * exactly. A name that differs only in case counts as missing.
     */
    private static boolean hasPermission(Element manifest, String permission) {
        NodeList permissions = manifest.getElementsByTagName("uses-permission");
        for (int i = 0; i < permissions.getLength(); i++) {
            if (permission.equals(((Element) permissions.item(i)).getAttributeNS(ANDROID_NAMESPACE, "name"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * With failsOnWarning set, the message ends the build as a GradleException. Otherwise it is
     * only logged, and instrumentManifest either returns (missing file) or goes on to write the
     * file (missing application).
     */
    private void warn(String message) {
        if (failsOnWarning) {
            throw new GradleException(message);
        }
        logger.warn(message);
    }
}
