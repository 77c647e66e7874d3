package br.com.brirozo.vcnomgtv.android.xml;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Classe para fazer todo o trabalho de parsing do xml de enquetes
 *
 */
public class XmlEnqueteParser {

	// ESTRUTURA DO XML >>>
	/** <feed> <enquete> <enquete_id>5555</enquete_id> <pergunta>É favor de ligar gratuito?</pergunta> <alternativas> <alternativa>Sim</alternativa> <alternativa>Não</alternativa> <alternativa>NS/SR</alternativa> </alternativas> </enquete> <enquete> ... </enquete>
	 * 
	 * ...
	 * 
	 * </feed> *
	 * 
	 */

	// //////////////////////////////////// //
	// Variaveis Globais do Parser //
	// /////////////////////////////////// //

	/** Instanciacao do InputStream usado na leitura do feed xml */
	private InputStream inputXml = null;
	/** Instanciacao do Documento de textos XML */
	private Document xmlDoc;

	private Context context;

	/**
	 * Construtor da classe XmlEnqueteParser, que faz o parsing do XML das enquetes
	 * 
	 * @param xmlIn
	 *            InputStream de um XML
	 */
	public XmlEnqueteParser(Context c, InputStream xmlIn) {

		inputXml = xmlIn;
		context = c;

		// //////////////////////////////////// //
		// Instanciando as variaves de parsing //
		// /////////////////////////////////// //

		// Instanciando o parser
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// impede DOCTYPE e entidades externas, quando o parser suporta
		try {
			// With this feature on, any document carrying a DOCTYPE fails with SAXException and
			// leaves xmlDoc null.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// recurso nao suportado por este parser
		}
		DocumentBuilder builder;

		// Parse errors are only printed, never rethrown. Callers must check isDocNull before using
		// the document.
		try {
			builder = factory.newDocumentBuilder();
			if (inputXml != null)
				xmlDoc = builder.parse(inputXml);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Verifica se o documento é nulo (utilizado quando o xml não foi bem educado).
	 */
	public boolean isDocNull() {
		return xmlDoc == null;
	}

	/**
	 * Realiza a desserialização do input xml para array de objetos Enquete.
	 * 
	 * @return o array de objetos enquete do input xml
	 */
	public ArrayList<Enquete> getEnquetes() {

		ArrayList<Enquete> enqueteList = new ArrayList<>();
		ArrayList<String> alternativasList;

		Element element;

		if (xmlDoc == null) {
			// Returns null, not an empty list, when parsing failed. A feed with no enquete
			// elements gives an empty list.
			enqueteList = null;
		} else {
			NodeList nodi = xmlDoc.getElementsByTagName("enquete");
			for (int i = 0; i < nodi.getLength(); i++) {
				alternativasList = new ArrayList<>();
				element = (Element) nodi.item(i);
				// Only the first enquete_id, pergunta and alternativas of each enquete are read. A
				// non-numeric id throws NumberFormatException out of this method.
				int idEnquete = Integer.parseInt(element.getElementsByTagName("enquete_id").item(0).getTextContent());
				String pergunta = element.getElementsByTagName("pergunta").item(0).getTextContent();
				NodeList nodiAlt = element.getElementsByTagName("alternativas");
				NodeList alternativas = ((Element) nodiAlt.item(0)).getElementsByTagName("alternativa");
				// Assumes each enquete has at least three alternativa elements. Any beyond the
				// third are ignored.
				for (int k = 0; k < 3; k++) {
					String alternativa = alternativas.item(k).getTextContent();
					alternativasList.add(alternativa);
				}
				enqueteList.add(new Enquete(idEnquete, pergunta, alternativasList));
			}
		}
		return enqueteList;
	}
}
