// Stand-in for the simpleML library's XMLRequest, which no registry serves: just the members the
// sketch calls. It fetches a URL over HTTP on a thread of its own, parses the answer as XML and
// hands itself to the parent sketch's netEvent(XMLRequest).
package simpleML;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import processing.core.PApplet;

public class XMLRequest {
  PApplet parent;
  String url;
  Document document;

  public XMLRequest(PApplet parent, String url) {
    this.parent = parent;
    this.url = url;
  }

  public void makeRequest() {
    new Thread(new Runnable() {
      public void run() {
        try {
          InputStream in = new URL(url).openStream();
          try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
          } finally {
            in.close();
          }
          parent.getClass().getMethod("netEvent", XMLRequest.class).invoke(parent, XMLRequest.this);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

  // The text of every element with this tag, in document order.
  public String[] getElementArray(String tag) {
    NodeList nodes = document.getElementsByTagName(tag);
    String[] texts = new String[nodes.getLength()];
    for (int i = 0; i < texts.length; i++) {
      texts[i] = nodes.item(i).getTextContent();
    }
    return texts;
  }
}
