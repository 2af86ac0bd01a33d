package com.drabenix.tlapi.handler;

import com.drabenix.util.CharacterClasses;
import com.drabenix.util.UnsyncByteBuffer;

import java.io.IOException;

/** A private class for matching character and entity references on the
 * document stream. */
class EntityMatcher {

  /** Indicates a reference which may or may not belong before the block edge. */
  static final char PARTIAL = 0xffff;

  /**
   * True from the start of initialMatch until the reference ends at ';', is found malformed, or
   * fails on error; it stays true when a block ends mid-reference so that subsequentMatch can
   * resume it.
   */
  protected boolean m_isActive = false;
  /**
   * The kind of reference being matched, kept across blocks so a reference split at a block edge
   * resumes with the same character class.
   */
  protected int m_matchType = MATCH_UNKNOWN;
  /**
   * Holds bytes of a multi-byte UTF-8 character cut off by the block edge; m_utfBuffered counts
   * how many of its trailing bytes are pending (0, 1 or 2).
   */
  protected final UnsyncByteBuffer m_unsyncByteBuffer = new UnsyncByteBuffer();
  protected int m_utfBuffered = 0;
  /**
   * Reused one-element out parameter for next(), so no array is allocated per character.
   */
  protected final char[] m_temp = new char[1];

  public final boolean isActive() {
    return m_isActive;
  }

  /** Searches for end of entity reference following the initial match of the
   * first character. 
   * @param abstractEncoder the encoder used on the document stream.
   * @param byteBuffer the buffer to receive rendered bytes.
   * @param unsyncByteBuffer the buffer for bytes that are not be synchronized to
   * the block size of the infoset.
   * @param array the array holding the bytes of the stream.
   * @param start the index of the next byte to be read.
   * @param end one past the last byte to be read.
   * @return <var>start</var> if a complete reference was matched,
   * <var>start</var> + 1 if the reference was malformed and an escaped
   * ampersand was rendered, otherwise the index at which matching stopped. */
  public final int initialMatch(AbstractEncoder abstractEncoder,
                                ByteBuffer byteBuffer,
                                UnsyncByteBuffer unsyncByteBuffer,
                                byte[] array,
                                int start,
                                int end) throws IOException {
    assert abstractEncoder != null :
        "EntityMatcher::initialMatch(): abstractEncoder is null.";
    assert byteBuffer != null :
        "EntityMatcher::initialMatch(): abstractEncoder is null.";
    assert unsyncByteBuffer != null :
        "EntityMatcher::initialMatch(): unsyncByteBuffer is null.";
    assert array != null :
        "EntityMatcher::initialMatch(): array is null.";
    assert start < end && start >= 0 && end - start <= array.length :
        "EntityMatcher::initialMatch(): start and end inconsistent.";
    // Set first so every return at the block edge leaves the matcher active.
    m_isActive = true;
    m_matchType = MATCH_UNKNOWN;
    int index = start;
    // Consumes the '&' itself; start must point at the ampersand.
    index = next(m_temp, array, start, index, end);
    assert m_temp[0] == '&';
    // When '&' is the last byte of the block, end is returned and the matcher stays active.
    if (index < end) {
      index = next(m_temp, array, start, index, end);
      int charType = 0;
      if (m_temp[0] == '#') {
        index = next(m_temp, array, start, index, end);
        if (CharacterClasses.isDecimalDigit(m_temp[0])) {
          m_matchType = MATCH_CHARREF;
          // charType is the mask passed to CharacterClasses.isOfType for every character after the
          // first; each reference kind uses its own bit.
          charType = 0x8000;
        } else if (m_temp[0] == HEX_MARKER) {
          m_matchType = MATCH_HEXCHARREF;
          charType = 0x800;
        } else if (m_temp[0] == PARTIAL) {
          m_matchType = MATCH_CHARREF_UNKNOWN;
          return end;
        } else {
          // Not a reference. "&amp;" is rendered for the '&', and start + 1 tells the caller to
          // resume right after it and treat the rest as text.
          m_isActive = false;
          byteBuffer.advance(abstractEncoder.render(byteBuffer,
                                                    unsyncByteBuffer,
                                                    AMPERSAND));
          return start + 1;
        }
      } else if (CharacterClasses.isLegalNameStart(m_temp[0])) {
        m_matchType = MATCH_GENERAL;
        charType = 0x80;
      } else if (m_temp[0] == PARTIAL) {
        // The block ends inside a character after '&'. The matcher stays active and the rest is
        // read in the next block.
        return end;
      } else {
        m_isActive = false;
        byteBuffer.advance(abstractEncoder.render(byteBuffer,
                                                  unsyncByteBuffer,
                                                  AMPERSAND));
        return start + 1;
      }
      // If the block runs out before ';' or a bad character, the loop ends with index == end and
      // the matcher still active.
      while (index < end) {
        index = next(m_temp, array, start, index, end);
        char ch = m_temp[0];
        // The bytes were buffered by next(), which completes the character from the next block.
        if (ch == PARTIAL) {
          continue;
        } else if (ch == ';') { // GOT IT
          m_isActive = false;
          // A complete reference returns start, which the caller tells apart from start + 1
          // (malformed) and other indices (unfinished).
          index = start;
          break;
        } else if (!CharacterClasses.isOfType(ch, (short)charType)) { //BAD
          m_isActive = false;
          byteBuffer.advance(abstractEncoder.render(byteBuffer,
                                                    unsyncByteBuffer,
                                                    AMPERSAND));
          index = start + 1;
          break;
        }
      }
    }
    return index;
  }

  /** Searches for the end of the entity reference.
   * @param abstractEncoder the encoder used on the document stream.
   * @param byteBuffer the buffer to receive rendered bytes.
   * @param unsyncByteBuffer the buffer for bytes that are not be synchronized to
   * the block size of the infoset.
   * @param array the array holding the bytes of the stream.
   * @param start the index of the next byte to be read.
   * @param end one past the last byte to be read.
   * @return <var>start</var> if a complete reference was matched,
   * <var>start</var> + 1 if the reference was malformed, otherwise the index
   * at which matching stopped.
   */
  public final int subsequentMatch(AbstractEncoder abstractEncoder,
                                   ByteBuffer byteBuffer,
                                   UnsyncByteBuffer unsyncByteBuffer,
                                   byte[] array,
                                   int start,
                                   int end) throws IOException {
    assert abstractEncoder != null :
        "EntityMatcher::subsequentMatch(): abstractEncoder is null.";
    assert byteBuffer != null :
        "EntityMatcher::subsequentMatch(): abstractEncoder is null.";
    assert unsyncByteBuffer != null :
        "EntityMatcher::subsequentMatch(): unsyncByteBuffer is null.";
    assert array != null :
        "EntityMatcher::subsequentMatch(): array is null.";
    assert start < end && start >= 0 && end - start <= array.length :
        "EntityMatcher::subsequentMatch(): start and end inconsistent.";
    // Only valid while a reference opened in an earlier block is still unfinished.
    assert m_isActive : "EntityMatcher::subsequentMatch(): m_isActive is false.";
    int index = start;
    if (index < end) {
      int charType = 0;
      // The previous block ended after '&', or within the character after it.
      if (m_matchType == MATCH_UNKNOWN) {
        index = next(m_temp, array, start, index, end);
        char ch = m_temp[0];
        if (ch == '#') {
          index = next(m_temp, array, start, index, end);
          if (m_temp[0] == PARTIAL) {
            m_matchType = MATCH_CHARREF_UNKNOWN;
            return end;
          } else if (m_temp[0] == HEX_MARKER) {
            m_matchType = MATCH_HEXCHARREF;
            charType = 0x800;
          } else if (CharacterClasses.isDecimalDigit(m_temp[0])) {
            m_matchType = MATCH_CHARREF;
            charType = 0x8000;
          } else { // error, emit & and rest of entity reference
            m_isActive = false;
            byteBuffer.advance(abstractEncoder.render(byteBuffer,
                                                      unsyncByteBuffer,
                                                      AMPERSAND));
            // The buffered bytes are rendered from the second one on, and the buffer is cleared so
            // later matching starts empty. index, past what this block consumed, is returned.
            if (m_unsyncByteBuffer.getLength() > 0)
              byteBuffer.advance(
                  abstractEncoder.render(byteBuffer,
                                         unsyncByteBuffer,
                                         m_unsyncByteBuffer.getArray(),
                                         m_unsyncByteBuffer.getOffset() + 1,
                                         m_unsyncByteBuffer.getLength() - 1));
            m_unsyncByteBuffer.clear();
            return index;
          }
        } else if (CharacterClasses.isLegalNameStart(ch)) {
          m_matchType = MATCH_GENERAL;
          charType = 0x80;
        } else if (ch == PARTIAL) {
          return end;
        } else {  // error, render & and rest of entity reference
          m_isActive = false;
          byteBuffer.advance(abstractEncoder.render(byteBuffer,
                                                    unsyncByteBuffer,
                                                    AMPERSAND));
          if (m_unsyncByteBuffer.getLength() > 0)
            byteBuffer.advance(
                abstractEncoder.render(byteBuffer,
                                       unsyncByteBuffer,
                                       m_unsyncByteBuffer.getArray(),
                                       m_unsyncByteBuffer.getOffset() + 1,
                                       m_unsyncByteBuffer.getLength() - 1));
          m_unsyncByteBuffer.clear();
          return index;
        }
      } else if (m_matchType == MATCH_CHARREF_UNKNOWN) {
        index = next(m_temp, array, start, index, end);
        if (m_temp[0] ==  PARTIAL) {
          m_matchType = MATCH_CHARREF_UNKNOWN;
          return end;
        } else if (m_temp[0] == HEX_MARKER) {
          m_matchType  = MATCH_HEXCHARREF;
          charType = 0x800;
        } else if (CharacterClasses.isDecimalDigit(m_temp[0])) {
          m_matchType = MATCH_CHARREF;
          charType = 0x8000;
        } else { // error, emit & and rest of entity reference
          m_isActive = false;
          byteBuffer.advance(abstractEncoder.render(byteBuffer,
                                                    unsyncByteBuffer,
                                                    AMPERSAND));
          if (m_unsyncByteBuffer.getLength() > 0)
            byteBuffer.advance(
                abstractEncoder.render(byteBuffer,
                                       unsyncByteBuffer,
                                       m_unsyncByteBuffer.getArray(),
                                       m_unsyncByteBuffer.getOffset() + 1,
                                       m_unsyncByteBuffer.getLength() - 1));
          m_unsyncByteBuffer.clear();
          return index;
        }
      } else if (m_matchType == MATCH_GENERAL) {
        // A reference already classified resumes with its class mask; the final else covers
        // MATCH_HEXCHARREF.
        charType = 0x80;
      } else if (m_matchType == MATCH_CHARREF) {
        charType = 0x8000;
      } else {
        charType = 0x800;
      }
      if (index < end) {
        // every character read here is scanned for the terminator
        // As in initialMatch, reaching end keeps the matcher active for the next block.
        while (index < end) {
          index = next(m_temp, array, start, index, end);
          char ch = m_temp[0];
          if (ch == PARTIAL) {
            continue;
          } else if (ch == ';') { // GOT IT
            m_isActive = false;
            // A complete reference returns start, as in initialMatch.
            index = start;
            break;
          } else if (!CharacterClasses.isOfType(ch, (short)charType)) {
            // bad entity reference
            m_isActive = false;
            byteBuffer.advance(abstractEncoder.render(byteBuffer,
                                                      unsyncByteBuffer,
                                                      AMPERSAND));
            index = start + 1;
            break;
          } else {
            continue;
          }
        }
      }
    }
    return index;
  }

  /** Decodes the next character of the char reference. This decoding
   * process has side effects on the state of the UTF-8 buffering in the
   * event that the current block edge splits a multi-byte character.
   * @param result an array of length 1 to hold the decoded character.
   * @param array an array containing the bytes of the stream.
   * @param start the index of the current offset on the block.
   * @param current the current index on the block.
   * @param end the index of one past the last element on the block.
   * @return an integer index into the block specifying the next scannable byte.
   */
  protected int next(char[] result,
                     byte[] array,
                     int start,
                     int current,
                     int end) {
    assert result != null : "EntityMatcher::next(): result is null.";
    assert result.length == 1 :
        "EntityMatcher::next(): result length is not 1.";
    assert array != null : "EntityMatcher::next(): array is null.";
    assert start < end && current >= start && end - start <= array.length :
        "EntityMatcher::next(): indices inconsistent.";
    byte b0 = 0,
      b1 = 0,
      b2 = 0;
    int i = current;
    // Carried-over bytes apply only to the first character of a block (current == start).
    if (start == current && m_utfBuffered > 0) {
      i = current;
      int length = m_unsyncByteBuffer.getLength();
      // Two buffered bytes are a three-byte lead plus one continuation byte; the third byte is the
      // first of this block.
      if (m_utfBuffered == 2) {
        b0 = m_unsyncByteBuffer.byteAt(length - 2);
        b1 = m_unsyncByteBuffer.byteAt(length - 1);
        b2 = array[i];
        ++i;
        m_utfBuffered = 0;
      } else if (m_utfBuffered == 1) {
        b0 = m_unsyncByteBuffer.byteAt(length - 1);
        b1 = array[i];
        ++i;
        // A 1110xxxx lead needs two continuation bytes. If this block ends after the first one,
        // that byte is buffered as well and the count becomes 2.
        if ((b0 & 0xe0) == 0xe0) {
          if (i == end) { // BUFFER FOR NEXT BLOCK
            m_unsyncByteBuffer.append(b1);
            ++m_utfBuffered;
          } else {
            b2 = array[i];
            ++i;
            m_utfBuffered = 0;
          }
        } else { // MUST BE (b0 & 0xC0) == 0xC0 (2-byte UTF)
          m_utfBuffered = 0;
        }
      }
    } else {
      b0 = array[i];
      ++i;
      // A three-byte lead cut off by end after one or two bytes has those bytes buffered and
      // reports PARTIAL.
      if ((b0 & 0xe0) == 0xe0) {
        if (i == end) {
          m_unsyncByteBuffer.append(b0);
          m_utfBuffered = 1;
        } else {
          b1 = array[i];
          ++i;
          if (i == end) {
            m_unsyncByteBuffer.append(b0);
            m_unsyncByteBuffer.append(b1);
            m_utfBuffered = 2;
          } else {
            b2 = array[i];
            ++i;
          }
        } 
      } else if ((b0 & 0x80) == 0x80) {
        if (i == end) {
          m_unsyncByteBuffer.append(b0);
          m_utfBuffered = 1;
        } else {
          b1 = array[i];
          ++i;
        }
      }
    }
    // While bytes are pending, no character is produced and PARTIAL is reported instead.
    if (m_utfBuffered > 0) {
      result[0] = PARTIAL;
    } else if (b2 != 0) {
        result[0] = (char)(
                           ((b0 & 0xf) << 12) |
                           ((b1 & 0x3f) << 6) |
                           (b2&0x3f)
                           );
    } else if (b1 != 0) {
      // Two-byte example: C3 A9 gives (3<<6)|0x29 = 0xE9.
      result[0] = (char)((b0 & 0x1f) << 6 | b1 & 0x3f);
    } else {
      result[0] = (char)b0;
    }
    return i;
  }

  private static final int MATCH_UNKNOWN = 0;
  private static final int MATCH_GENERAL = 1;
  private static final int MATCH_CHARREF = 2;
  private static final int MATCH_HEXCHARREF = 3;
  /**
   * '#' has been seen, but the character after it has not been classified yet.
   */
  private static final int MATCH_CHARREF_UNKNOWN = 4;
  /**
   * Only lowercase 'x' starts a hexadecimal reference.
   */
  private static final char HEX_MARKER = 'x';

  /**
   * Rendered in place of a '&' that does not begin a well-formed reference.
   */
  private static final byte[] AMPERSAND = { '&', 'a', 'm', 'p', ';' };
}
