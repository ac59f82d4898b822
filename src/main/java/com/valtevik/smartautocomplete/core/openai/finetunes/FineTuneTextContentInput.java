package com.valtevik.smartautocomplete.core.openai.finetunes;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Builds the JSONL in memory from the map values, splitting each value into chunks that become
 * separate lines.
 */
public class FineTuneTextContentInput extends FineTuneInput {

	protected ObjectMapper objectMapper;

	/**
	 * Maximum number of tokens to use when uploading in the prompt and completion parts.
	 */
	protected static final int MAX_TOKENS_PER_PROMPT_AND_COMPLETION = 2040;
	
	/**
	 * The text content to write to the JSON.
	 */
	private Map<String, String> textContent;

	/**
	 * Upper bound of words per JSONL line; every map value is split into chunks of at most this
	 * many.
	 */
	private int maxTokensPerPromptAndCompletion;
	
	/**
	 * Creates an input stream that writes the JSONL on the fly.
	 * 
	 * @param fileName The name. 
	 * @param textContent The text content.
	 */
	public FineTuneTextContentInput(String fileName, Map<String, String> textContent) {
		this(fileName, textContent, MAX_TOKENS_PER_PROMPT_AND_COMPLETION);
	}

	public FineTuneTextContentInput(String fileName, Map<String, String> textContent, int maxTokensPerPromptAndCompletion) {
		super(fileName);
		this.textContent = textContent;
		this.maxTokensPerPromptAndCompletion = maxTokensPerPromptAndCompletion;
		objectMapper = new ObjectMapper();
	}

	@Override
	public ByteArrayInputStream openStream() throws IOException {
		// Collect the JSONL lines in memory and convert them to byte[]
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Only the values are written; the keys appear only in toString.
		Collection<String> textValues = textContent.values();
		for (String content : textValues) {
			convertToJSONLStream(content, maxTokensPerPromptAndCompletion, bos);
		}
		return new ByteArrayInputStream(bos.toByteArray());
	}
	
	private void convertToJSONLStream(String content, int maxTokensPerPromptCompletion, ByteArrayOutputStream bos)
			throws IOException {
		// Tokens are whitespace-separated words, not model tokens. With a limit of 2040, a
		// 5000-word value gives lines of 2040, 2040 and 920 words.
		StringTokenizer tokenizer = new StringTokenizer(content);
		int tokenCount = 0;
		StringBuilder accumulatedContent = new StringBuilder();
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			// The check runs before appending, so a full chunk is written only once another word
			// follows it.
			if (tokenCount >= maxTokensPerPromptCompletion) {
				writeJSONLObject(bos, accumulatedContent);
				accumulatedContent.setLength(0);
				tokenCount = 0;
			}
			accumulatedContent.append(token);
			// Every word keeps a trailing space, so each completion ends with a space.
			accumulatedContent.append(' ');
			tokenCount++;
		}
		
		// An empty or whitespace-only value writes no line.
		if (tokenCount > 0) {
			// Here we have tokens left.
			writeJSONLObject(bos, accumulatedContent);
		}
	}

	private void writeJSONLObject(ByteArrayOutputStream bos, StringBuilder sb) throws IOException {
		Map<String, Object> params = new HashMap<>();
		
		// Here the empty prompt means it will just cause continuing the text.
		params.put("prompt", "");
		params.put("completion", sb.toString());
		byte[] bytes = objectMapper.writeValueAsBytes(params);
		bos.write(bytes);
		// The newline after each object makes the output JSONL: one JSON object per line.
		bos.write('\n');
	}
	
	@Override
	public String toString() {
		return getFileName() + " " + textContent.toString();
	}
	
}
