package com.valtevik.tokenmarker.xml;

import java.util.ArrayList;
import java.util.List;

import ro.sync.syntaxhighlight.marker.Token;

/**
 * Splits the lines of an XML document into text and markup tokens. A tag, comment or processing
 * instruction may span lines, so the lexer state at the start of every line is kept.
 */
public class XMLLexerTokenMarker {

  /**
   * Text content.
   */
  public static final byte TEXT = 0;

  /**
   * A tag, a document type declaration or a CDATA delimiter.
   */
  public static final byte TAG = 1;

  /**
   * A comment.
   */
  public static final byte COMMENT = 2;

  /**
   * A processing instruction or the XML declaration.
   */
  public static final byte PROCESSING_INSTRUCTION = 3;

  /**
   * An entity or character reference.
   */
  public static final byte ENTITY_REFERENCE = 4;

  /**
   * The last token of every line.
   */
  public static final byte END = 127;

  /**
   * Inside a tag, in a quoted attribute value.
   */
  private static final byte TAG_IN_DOUBLE_QUOTES = 5;

  private static final byte TAG_IN_SINGLE_QUOTES = 6;

  /**
   * The lexer state at the start of each line.
   */
  private List<Byte> lineStartStates = new ArrayList<>();

  /**
   * Inserts lines, starting in text.
   * 
   * @param index Index of the first inserted line.
   * @param lines Number of inserted lines.
   */
  public void insertLines(int index, int lines) {
    for (int i = 0; i < lines; i++) {
      lineStartStates.add(index, TEXT);
    }
  }

  /**
   * Marks the tokens of a line.
   * 
   * @param line The line's text, without its line terminator.
   * @param lineIndex The line's index.
   * 
   * @return The first token of the line; the tokens are linked through next and end with a token
   *         with id {@link #END}.
   */
  public Token markTokens(String line, int lineIndex) {
    byte state = lineStartStates.get(lineIndex);
    Token first = null;
    Token last = null;
    int i = 0;
    int length = line.length();
    while (i < length) {
      byte tokenId;
      int end;
      if (state == TEXT) {
        if (line.startsWith("<!--", i)) {
          tokenId = COMMENT;
          end = closeOf(line, i + 4, "-->");
        } else if (line.startsWith("<?", i)) {
          tokenId = PROCESSING_INSTRUCTION;
          end = closeOf(line, i + 2, "?>");
        } else if (line.charAt(i) == '<') {
          tokenId = TAG;
          end = endOfTag(line, i + 1, (char) 0);
        } else if (line.charAt(i) == '&' && isReference(line, i)) {
          tokenId = ENTITY_REFERENCE;
          end = line.indexOf(';', i) + 1;
        } else {
          tokenId = TEXT;
          end = i + 1;
          while (end < length && line.charAt(end) != '<'
              && !(line.charAt(end) == '&' && isReference(line, end))) {
            end++;
          }
        }
      } else if (state == COMMENT) {
        tokenId = COMMENT;
        end = closeOf(line, i, "-->");
      } else if (state == PROCESSING_INSTRUCTION) {
        tokenId = PROCESSING_INSTRUCTION;
        end = closeOf(line, i, "?>");
      } else {
        tokenId = TAG;
        end = endOfTag(line, i, state == TAG_IN_DOUBLE_QUOTES ? '"' : state == TAG_IN_SINGLE_QUOTES ? '\'' : 0);
      }
      if (tokenId != ENTITY_REFERENCE && tokenId != TEXT) {
        state = end < 0 ? lastTagState : TEXT;
        if (end < 0) {
          end = length;
        }
      }
      Token token = new Token(end - i, tokenId);
      token.offsetInLine = i;
      if (last == null) {
        first = token;
      } else {
        last.next = token;
      }
      last = token;
      i = end;
    }
    Token endToken = new Token(0, END);
    endToken.offsetInLine = length;
    if (last == null) {
      first = endToken;
    } else {
      last.next = endToken;
    }
    if (lineIndex + 1 < lineStartStates.size()) {
      lineStartStates.set(lineIndex + 1, state);
    }
    return first;
  }

  /**
   * The state to carry to the next line when a markup token does not close on its line.
   */
  private byte lastTagState;

  /**
   * Finds the end of a comment or processing instruction.
   * 
   * @return The offset after the closing string, or -1 when it does not close on this line.
   */
  private int closeOf(String line, int from, String close) {
    int idx = line.indexOf(close, from);
    lastTagState = "-->".equals(close) ? COMMENT : PROCESSING_INSTRUCTION;
    return idx < 0 ? -1 : idx + close.length();
  }

  /**
   * Finds the end of a tag, skipping '>' in quoted attribute values. A quote still open at the
   * line's end is carried to the next line through the state.
   * 
   * @param quote The quote open at from, or 0.
   * 
   * @return The offset after '>', or -1 when the tag does not close on this line.
   */
  private int endOfTag(String line, int from, char quote) {
    for (int i = from; i < line.length(); i++) {
      char ch = line.charAt(i);
      if (quote != 0) {
        if (ch == quote) {
          quote = 0;
        }
      } else if (ch == '"' || ch == '\'') {
        quote = ch;
      } else if (ch == '>') {
        return i + 1;
      }
    }
    lastTagState = quote == '"' ? TAG_IN_DOUBLE_QUOTES : quote == '\'' ? TAG_IN_SINGLE_QUOTES : TAG;
    return -1;
  }

  /**
   * @return <code>true</code> if an entity or character reference, such as "&amp;amp;" or
   *         "&amp;#160;", starts at the offset.
   */
  private static boolean isReference(String line, int offset) {
    int i = offset + 1;
    if (i < line.length() && line.charAt(i) == '#') {
      i++;
    }
    int nameStart = i;
    while (i < line.length() && (Character.isLetterOrDigit(line.charAt(i)) || line.charAt(i) == '_'
        || line.charAt(i) == '-' || line.charAt(i) == '.')) {
      i++;
    }
    return i > nameStart && i < line.length() && line.charAt(i) == ';';
  }
}
