/*
 * Holds one poll read from the XML feed: its numeric id, the question and the answer options, set
 * once in the constructor. getAlternativas hands out the same list instance, so changes to it show
 * in the poll.
 */
package br.com.brirozo.vcnomgtv.android.xml;

import java.util.ArrayList;

/**
 * Uma enquete do feed xml: id, pergunta e alternativas.
 */
public class Enquete {

	private int id;
	private String pergunta;
	private ArrayList<String> alternativas;

	public Enquete(int id, String pergunta, ArrayList<String> alternativas) {
		this.id = id;
		this.pergunta = pergunta;
		this.alternativas = alternativas;
	}

	public int getId() {
		return id;
	}

	public String getPergunta() {
		return pergunta;
	}

	public ArrayList<String> getAlternativas() {
		return alternativas;
	}
}
