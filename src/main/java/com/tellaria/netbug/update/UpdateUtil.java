/*
 * Static helpers for the update that make sure a directory exists and read XML files with JDOM. On
 * failure they print the exception and return null or an empty string instead of throwing.
 */
package com.tellaria.netbug.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class UpdateUtil
{
  public UpdateUtil()
  {
  }

  /**
   * A plain file with the given name is deleted and replaced by a directory. mkdir creates only
   * the last path element, so the parent must already exist.
   */
  public static void checkFileDir(String dir_name){
    File f = new File(dir_name);
    if (f.exists()) {
      if (!f.isDirectory()) {
        f.delete();
        f.mkdir();
      }
    } else {
      f.mkdir();
    }
  }

  /**
   * Returns null when the file is missing or fails to parse.
   */
  public static Element getXmlFileRoot(String file_name) {
    Element root = null;
    Document doc = new Document();
    SAXBuilder sb = new SAXBuilder();
    try {
      // keep the parser from resolving external entities and DTDs
      sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
      sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      InputStream is = new FileInputStream(file_name);
      doc = sb.build(is);
      root = doc.getRootElement();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
    return root;
  }

  /**
   * Returns the name attribute of the first child called item_name; for example, with <version
   * name="1.1"/> under parent, getItem("version", parent) gives 1.1. A missing child or a null
   * parent is caught and yields an empty string, while a child without the attribute yields null.
   */
  public static String getItem(String item_name, Element parent){
    try {
      Element e_item = parent.getChild(item_name);
      return e_item.getAttributeValue("name");
    } catch (Exception ex) {
      ex.printStackTrace();
      return "";
    }
  }
}
