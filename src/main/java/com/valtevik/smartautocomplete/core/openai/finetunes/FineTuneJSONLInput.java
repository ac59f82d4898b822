package com.valtevik.smartautocomplete.core.openai.finetunes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the input data from a JSONL file.
 */
public class FineTuneJSONLInput extends FineTuneInput {

	private File file;
	
	/**
	 * Accesses a JSONL file.
	 * 
	 * @param fileName Name used with the API.
	 * @param file The local file.
	 */
	public FineTuneJSONLInput(String fileName, File file) {
		super(fileName);
		this.file = file;
	}

	@Override
	public InputStream openStream() throws IOException {
		// Opens a new stream on every call; the caller owns it and has to close it.
		return new FileInputStream(file);
	}

}
