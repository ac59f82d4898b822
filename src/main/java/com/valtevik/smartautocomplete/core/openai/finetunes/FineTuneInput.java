package com.valtevik.smartautocomplete.core.openai.finetunes;

import java.io.IOException;
import java.io.InputStream;

/**
 * Supplies fine-tune training data: the file name used with the API and a fresh stream of JSONL
 * lines on each call.
 */
public abstract class FineTuneInput {

	private String fileName;

	public FineTuneInput(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Opens an input stream to read the JSONL data.
	 * 
	 * @return A stream to read the data.
	 * 
	 * @throws IOException If a problem occurs.
	 */
	public abstract InputStream openStream() throws IOException;

	public String getFileName() {
		return fileName;
	}
}
