/*
 * Persists three settings as a small XML file and keeps them in one shared object. readXML opens
 * the file under the given folder and hands the stream to readXMLWithInputStream, which parses it
 * with the platform DOM parser and copies the first element of each tag into the fields. saveToXML
 * builds a new document from its arguments and writes it over the file, but it does not change the
 * fields, so the getters only show a saved value after the next read.
 */
package com.melvivia.audiolizelite.utils;

import com.melvivia.audiolizelite.model.Constants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Reads and writes the ffmpeg folder's config.xml: the config date (dd.MM.yyyy), the codec option
 * (an index into the bitrate list) and the output folder. The one shared instance holds the values
 * of the last successful read; a value that the file lacks reads as null.
 */
public class ConfigHandler {

    /**
     * Writing and reading use the same tag names, so a saved file reads back into the matching
     * fields.
     */
    private static final String ROOT = "config";
    private static final String DATE = "date";
    private static final String CODEC_OPTION = "codecOption";
    private static final String SD_CARD_DIR = "sdCardDir";

    private static ConfigHandler instance;

    /**
     * Parsing finishes before any field is assigned, so a read that throws leaves all three values
     * from the previous read.
     */
    private String date;
    private String codecOption;
    private String sdCardDir;

    private ConfigHandler() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized ConfigHandler getInstance() {
        if (instance == null)
            instance = new ConfigHandler();
        return instance;
    }

    public void readXML(File dir) throws ParserConfigurationException, SAXException, IOException {
        // The file name is appended to the folder's path as text, and try-with-resources closes
        // the stream even when parsing fails.
        try (InputStream in = new FileInputStream(dir + Constants.CONFIG_FILE)) {
            readXMLWithInputStream(in);
        }
    }

    public void readXMLWithInputStream(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        date = valueOf(doc, DATE);
        codecOption = valueOf(doc, CODEC_OPTION);
        sdCardDir = valueOf(doc, SD_CARD_DIR);
    }

    private String valueOf(Document doc, String name) {
        NodeList nodes = doc.getElementsByTagName(name);
        // Matches the tag anywhere in the document and takes the first one; whitespace is trimmed,
        // so "<codecOption> 3 </codecOption>" gives "3", while an empty element gives "" rather
        // than null.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /**
     * Writes the three values to dir/config.xml; a null value is left out, so it reads back as
     * null.
     */
    public void saveToXML(File dir, String sdCardDir, String codecOption, String date) throws ParserConfigurationException, IOException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement(ROOT);
        doc.appendChild(root);
        append(doc, root, DATE, date);
        append(doc, root, CODEC_OPTION, codecOption);
        append(doc, root, SD_CARD_DIR, sdCardDir);
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(dir + Constants.CONFIG_FILE)));
        } catch (TransformerException e) {
            // Wrapped so callers handle the same exception type as for a failed file write.
            throw new IOException(e);
        }
    }

    private void append(Document doc, Element root, String name, String value) {
        if (value != null) {
            Element element = doc.createElement(name);
            element.setTextContent(value);
            root.appendChild(element);
        }
    }

    public String getDate() {
        return date;
    }

    public String getCodecOption() {
        return codecOption;
    }

    public String getSDCardDir() {
        return sdCardDir;
    }
}
