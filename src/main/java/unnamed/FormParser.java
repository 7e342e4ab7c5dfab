/*
 * Decodes a binary page-layout stream into a DataBlock. parseElements is the entry point. On its
 * first call it runs parseHeader on the block starting at byte 6 (tag 33, four varint geometry
 * values, then header operands). It then reads element records one after another, each made of a
 * tag, a length field and a body. parseNodeAttributes turns each body into a LayoutNode and
 * registers any MultipartForm definitions in the block's form list, while nodes classified as
 * inputs become FormField or SelectElement objects, and every result is appended to the block's
 * primary buffer. The parsed flag and parsedEnd let a later call with a longer buffer resume after
 * the last complete record; titles go to the PageEntry sink, and the static helpers define the
 * shared encoding of tags, lengths, varints and fixed-size operands.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class FormParser {
	/**
	 * Smallest positive rank seen so far among tracked nodes; 0 means none has been recorded yet.
	 */
	private int bestRank = 0;
	/**
	 * When true, parseElements ranks type-code-2 nodes and keeps the value of the best one in
	 * defaultValue.
	 */
	private boolean trackSelection = false;
	/**
	 * Attribute 110 of the node that won the rank comparison, or null until one qualifies.
	 */
	public String defaultValue = null;
	/**
	 * Set by parseHeader once the header has been read, so later calls go straight to the element
	 * records.
	 */
	public boolean parsed = false;
	/**
	 * Offset just past the header or the last fully read element record; the next parseElements
	 * call resumes here, so the data passed in must keep the same prefix.
	 */
	public int parsedEnd = 0;
	/**
	 * Block that receives the geometry, header operands, forms and parsed elements.
	 */
	private DataBlock info;
	/**
	 * Receives titles found in the header or in text nodes.
	 */
	private PageEntry sink;

	/**
	 * Stores the collaborators only; nothing is parsed until parseElements is called.
	 */
	public FormParser(PageEntry pageEntry, DataBlock formInfo,
			boolean tracksSelection) {
		this.sink = pageEntry;
		this.info = formInfo;
		this.trackSelection = tracksSelection;
	}

	/**
	 * Returns how many bytes the operand of opcode occupies at offset, so a scanner can skip it.
	 * Kind 0 is a length field plus that many bytes: length byte 5 gives 6, and marker 0xFF with
	 * length 300 gives 305. Kind 3 is the length field alone, and kinds 1, 2 and 4 are fixed
	 * widths.
	 */
	public static int operandLength(byte[] data, short opcode, int offset) {
		int size = 0;
		if (operandKind(opcode) == 0) {
			int dataLength = readLength(data, offset);

			// The length field itself takes 1 byte, or 5 when it starts with the 0xFF marker.
			size += dataLength + (data[offset] == -1 ? 5 : 1); 
		} else {
			switch (operandKind(opcode)) {
			case 1:
				size = 1;
				break;
			case 2:
				size = 2;
				break;
			case 3:
				// Kind 3 carries its value in the length field, so there is no payload to skip.
				size = data[offset] == -1 ? 5 : 1;
				break;
			case 4:
				size = 4;
			}
		}
		return size;
	}

	/**
	 * Big-endian: bytes 0x01 0x2C give 300; the cast makes values from 0x8000 up negative.
	 */
	public static short readShort(byte[] data, int offset) {		
		return (short) (((data[offset++] & 255) << 8) | (data[offset] & 255));
	}

	/**
	 * Big-endian 32-bit read of the four bytes starting at offset.
	 */
	public static int readInt(byte[] data, int offset) {

		return (data[offset++] & 255) << 24 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8
				| (data[offset] & 255) ;
	}

	/**
	 * Replaces a leading line feed (byte 10) with a space, in place.
	 */
	public static void normalizeLeadingNewline(byte[] string) {
		// an empty string has no first byte
		if (string.length > 0) {
			string[0] = string[0] == (byte) 10 ? (byte) 32 : string[0];
		}
	}

	// A 0xFF marker byte is followed by a 4-byte length, otherwise the byte itself is the length
	static int readLength(byte[] data, int offset) {
		// Example: bytes 0xFF 00 00 01 2C give 300, and lengthFieldSize reports 5 bytes for that
		// field; a 4-byte length with its top bit set comes back negative.
		if (data[offset] == -1) { 
			offset++;
			return (((data[offset++] & 255) << 24)
					| ((data[offset++] & 255) << 16)
					| ((data[offset++] & 255) << 8) | ((data[offset++]) & 255));
		} 
		return (data[offset] & 255);
	}

	// 7-bit groups, the high bit marks that another byte follows
	private static int readVarint(byte[] data, int offset) {		
		// Example: bytes 0x81 0x05 give 1, then 1 << 7 | 5 = 133; the last byte has its high bit
		// clear, so it needs no mask.
		int value = 0;
		while ((data[offset] & 128) != 0) {
			value = value << 7 | data[offset++] & 127;
		}
		return value << 7 | data[offset];
	}

	/**
	 * Counts the bytes readVarint consumes at the same offset, the continuation bytes plus the
	 * final one, so 0x81 0x05 gives 2.
	 */
	private static int varintLength(byte[] data, int offset) {
		int startOffset = offset;
		while ((data[offset] & 128) != 0) {
			offset++;
		}
		return offset - startOffset + 1;
	}

	/**
	 * Size of the length field readLength reads at offset, used to step past it.
	 */
	static int lengthFieldSize(byte[] data, int offset) {
		return data[offset] == -1 ? 5 : 1;
	}

	/**
	 * Maps an opcode to how its operand is encoded: 0 is length-prefixed bytes (also every
	 * unlisted opcode), 1 is one byte, 2 is two bytes, 3 is the length field alone, 4 is four
	 * bytes. operandLength and findOperandValue both rely on this table, so adding an opcode here
	 * changes how every scanner skips it.
	 */
	static byte operandKind(short opcode) {
		switch (opcode) {
		case 0:
		case 3:
		case 4:
		case 9:
		case 11:
			return 2; 
		case 7:
		case 8:
		case 206:
		case 208:
		case 210:
		case 212:
		case 214:
			return 4; 
		case 12:
		case 14:
		case 202:
		case 205:
		case 207:
		case 209:
		case 211:
		case 213:
			return 1; 
		case 77:
		case 92:
		case 109:
		case 123:
		case 138:
		case 146:
		case 165:
		case 199:
		case 200:
		case 201:
		case 204:
			return 3; 
		}
		return 0; 
	}

	/**
	 * Tags below 256 take one byte; a 0xFF prefix means the next byte plus 256, so 0xFF 0x10 is
	 * tag 272.
	 */
	static short readTag(byte[] data, int offset) {
		return (short) (data[offset] == -1 ? data[offset + 1] & 255 | 256
				: data[offset] & 255);
	}

	/**
	 * Bytes taken by the tag readTag reads at the same offset.
	 */
	static short tagSize(byte[] data, int offset) {
		return (short) (data[offset] == -1 ? 2 : 1);
	}

	/**
	 * Scans the operands in [offset, offset + totalLength) for the first one tagged targetCode and
	 * returns its value as decoded for its kind. Returns Integer.MIN_VALUE when the tag is absent
	 * or a length-prefixed value is longer than four bytes.
	 */
	static int findOperandValue(short blockType, short targetCode, int offset,
			int totalLength, byte[] data) {
		// For block type 49 the type code is answered as 2 without looking at the data.
		if (blockType == 49 && targetCode == 12) {
			return 2; 
		}

		int limit = offset + totalLength;
		while (offset < limit) {
			short operandCode = readTag(data, offset);
			offset += tagSize(data, offset);

			if (targetCode == operandCode) {
				switch (operandKind(targetCode)) {
				case 2:
					return readShort(data, offset);
				case 4:
					return readInt(data, offset);
				case 1:
					return data[offset];
				// A payload of up to four bytes is packed big-endian, so bytes 0x01 0x02 give 258;
				// an empty payload gives 0.
				case 0:

					int len = readLength(data, offset);
					offset += lengthFieldSize(data, offset);
					if (len <= 4) {
						int val = 0;
						for (int k = 0; k < len; k++) {							
							val = val << 8 | data[offset + k] & 255;							
						}
						return val;
					}

					return Integer.MIN_VALUE;
				// Kind 3 values live in the length field itself.
				case 3:

					return readLength(data, offset);
				}

			}
			// Operands that do not match are skipped by their encoded size.
			offset += operandLength(data, operandCode, offset);
		}

		return Integer.MIN_VALUE; 
	}

	/**
	 * Copies length bytes from offset and decodes them as UTF-8 after normalizeLeadingNewline. An
	 * out-of-range request or a decoding failure gives the empty string, never null.
	 */
	public static String decodeString(byte[] data, int offset, int length) {
		String result = "";
		if (offset < 0 || length < 0 || length > data.length - offset) {
			return result;
		}
		try {
			byte[] bytes = new byte[length];
			System.arraycopy(data, offset, bytes, 0, length);
			normalizeLeadingNewline(bytes);
			result = new String(bytes, "UTF-8");
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Reads the block header and returns the offset where element records begin. Returns -1 when
	 * the data is too short, the tag is not 33, the declared length overruns the data, or any read
	 * throws.
	 */
	private int parseHeader(byte[] data) {
		try {
			if (data == null || data.length < 6) {
				return -1;
			}

			// The header tag sits at byte 6; the first six bytes are not read here.
			short blockType = readTag(data, 6); 

			int offset = 6 + tagSize(data, 6); 

			if (blockType != 33) {
				return -1; 
			}

			int length = readLength(data, offset);
			offset += lengthFieldSize(data, offset);
			// Header operands are read while offset stays below length + offset - 1; for length 10
			// starting at offset 8 that limit is 17.
			int endOffset = length + offset - 1;

			if (data.length < endOffset) {
				return -1; 
			}

			// Geometry is four varints in the order left, top, width, height; each step advances
			// by varintLength at the same position.
			this.info.left = readVarint(data, offset); 
			offset += varintLength(data, offset);
			this.info.top = readVarint(data, offset); 
			offset += varintLength(data, offset);
			this.info.width = readVarint(data, offset);
			offset += varintLength(data, offset);
			this.info.height = readVarint(data, offset);
			offset += varintLength(data, offset);

			// dataOffset and dataLength record where the header operands lie.
			this.info.dataOffset = offset;
			this.info.dataLength = endOffset - offset;
			while (offset < endOffset) {
				short operandCode = readTag(data, offset);
				offset += tagSize(data, offset);
				switch (operandCode) {
				case 12:
					// Type code ':' (58) is followed by attribute entries collected into
					// info.headers. parseOptionEntries stops before tag 12 or any unknown tag, so
					// the loop reads that tag next.
					this.info.typeCode = data[offset++];
					if (this.info.typeCode == ':') {
						offset += parseOptionEntries(this.info.headers, data, offset,
								endOffset);
					}
					break;
				case 14:
					this.info.mode = data[offset++];
					break;
				case 8:
					// Only the low 24 bits are kept: 0xFF112233 becomes 0x112233.
					this.info.color = readInt(data, offset) & 0x00FFFFFF;
					offset += 4;
					break;
				case 155:
					int len = readLength(data, offset);
					offset += lengthFieldSize(data, offset);
					// A negative 4-byte length, or one that runs past the data, ends the header
					// parse with -1.
					if (len < 0 || len > data.length - offset) {
						return -1;
					}
					byte[] titleBytes = new byte[len];
					System.arraycopy(data, offset, titleBytes, 0, len);
					offset += len;
					try {
						String title = new String(titleBytes, "UTF-8");
						sink.setTitle(title);

					} catch (UnsupportedEncodingException ex) {
					}

					break;
				default:
					offset += operandLength(data, operandCode, offset);
				}
			}
			// Set only after the whole header loop completes; an exception leaves parsed false, so
			// the next call retries the header.
			parsed = true;
			return offset;
		} catch (Exception e) {

			return -1;
		}
	}

	
	public final void parseElements(byte[] data) {

		if (this.info == null) {
			return;
		}

		if (data == null || data.length == 0) {
			return;
		}
		int offset = 0; 
		int startOffset = 0;
		if (!this.parsed) {
			// -1 from parseHeader leaves parsed false, so the whole header is tried again on the
			// next call.
			offset = this.parseHeader(data);
			if (offset < 0) {
				return;
			}
			this.parsedEnd = offset;
		} else {
			startOffset = this.parsedEnd;
			offset = startOffset;
		}

		int dataLength = data.length;
		
		try {
			while (offset < dataLength) {
				// Each record is a tag, a length field and a body; a LayoutNode is built even when
				// the record turns out to be incomplete.
				LayoutNode node = new LayoutNode(this.info);
				int type = readTag(data, offset);
				offset += tagSize(data, offset);
				// A tag at the very end, or a body that runs past the data, ends this call without
				// advancing parsedEnd. The record is then read again from its tag when more data
				// arrives.
				if (dataLength <= offset) {
					return; 
				}
				node.kind = (short) type;
				int length = readLength(data, offset);
				offset += lengthFieldSize(data, offset);
				if (dataLength < offset + length) {
					return; 
				}
				parseNodeAttributes(node, data, offset, length);
				// The node's attribute 12 is the type code that the switch below combines with the
				// record type.
				short typeCode = (short) node.getInt((short) 12); 
				int inputKind;
				// inputKind 127 marks a record that is not a form control; any other value becomes
				// the control's inputType. For example, record 36 with type code 48 gives 6, and
				// record 21 with type code 16 gives 5 only when attribute 201 names a form.
				switch (type) {
				case 22: 
					inputKind = typeCode==72 ? 4 : 127;
					break;
				case 23: 
					inputKind = 4;
					break;
				case 15: 
					inputKind = typeCode == 48 ? 0 : 127; 
					break;
				case 8: 
					// Nodes with type code 'c' or backslash are added to every form whose id
					// equals their attribute 201, and are still stored as plain nodes.
					if (typeCode == 'c' || typeCode == '\\') {
						
						int formId = node.getInt((short) 201);
						if (this.info.forms != null && formId != Integer.MIN_VALUE) {
							for (int k = 0; k < this.info.forms.size(); k++) {
								MultipartForm mf = (MultipartForm) this.info.forms
										.getObject(k);
								if (mf.id == formId) {
									mf.parts.addElement(node);
								}
							}
						}

					}
					inputKind = 127;
					break;
				case 19: 
					inputKind = 2;
					break;
				case 21: 
					if (typeCode == 48) {
						inputKind = 5;
					} else if (typeCode == 16
							&& node.getInt((short) 201) != Integer.MIN_VALUE) {
						inputKind = 5;
					} else {
						inputKind = 127;
					}
					break;
				case 30:
					inputKind = typeCode == 48 ? 0 : (typeCode == 83 ? 12 : 127);
					break;
				case 3: 
					inputKind = typeCode == 48 ? 0 : 127; 
					break;
				case 36:
					inputKind = typeCode == 48 ? 6 : 127; 
					break;
				default:
					inputKind = 127;
				}

				if (inputKind != 127) {
					// In this switch inputKind 4 only comes from record types 22 and 23, so it
					// always takes the select branch.
					if (inputKind != 4
							|| (node.kind != 22 && node.kind != 23)) {
						FormField field = new FormField(this.info);
						field.copyFrom(node);
						field.inputType = (byte) inputKind;
						// Attribute 157 read here can override the inputType just set from the
						// record type.
						parseInputAttributes(field, data, node.dataOffset,
								node.dataLength);
						this.info.primaryBuffer.addObject(field);
					} else {
						SelectElement sel = new SelectElement(node.source);
						sel.copyFrom(node);
						int selstart = node.dataOffset;
						int numBytes = node.dataLength;
						int selptr = selstart;
						// The select body is re-scanned from the node's operand region; an empty
						// or overrunning region skips the whole scan.
						if (numBytes > 0 && data.length >= numBytes + selptr) {
							int selend = numBytes + selptr;
							while (selptr < selend) {
								int tag = readTag(data, selptr);
								selptr += tagSize(data, selptr);
								switch (tag) {
								// Tags 146 and 201 carry their value in the length field, so only
								// that field is skipped.
								case 146:
									selptr += lengthFieldSize(data, selptr);
									break;
								case 201:
									// The form id is the length-field value; the select joins the
									// first form with that id, if there is one.
									int formId = readLength(data, selptr);
									MultipartForm mf = null;
									if (formId != Integer.MIN_VALUE
											&& sel.source.forms != null) {
										for (int k = 0; k < sel.source.forms
												.size(); k++) {
											mf = (MultipartForm) sel.source.forms
													.getObject(k);
											if (mf.id == formId) {
												break;
											}
											mf = null;
										}

										if (mf != null && mf.parts != null) {
											mf.parts.addElement(sel);
										}
									}

									selptr += lengthFieldSize(data, selptr);
									break;
								case 102:
									int disabledLength = readLength(data, selptr);
									selptr += lengthFieldSize(data, selptr);
									String disabledValue;
									if ((disabledValue = decodeString(data, selptr,
											disabledLength)) != null) {
										// Any value ending in 'disabled', ignoring case, disables
										// the select; anything else clears the flag.
										if (disabledValue.toLowerCase().endsWith(
												"disabled")) {
											sel.disabled = true;
										} else {
											sel.disabled = false;
										}
									} else {
										sel.disabled = false;
									}

									selptr += disabledLength;
									break;
								case 126:
									int multipleLength = readLength(data, selptr);
									selptr += lengthFieldSize(data, selptr);
									String multipleValue = decodeString(data, selptr, multipleLength);
									// Only 'true' or 'multiple', ignoring case, enables multiple
									// selection.
									if (!"true".equalsIgnoreCase(multipleValue)
											&& !"multiple".equalsIgnoreCase(multipleValue)) {
										sel.multiple = false;
									} else {
										sel.multiple = true;
									}

									selptr += multipleLength;
									break;
								case 127:
									int nameLength = readLength(data, selptr);
									selptr += lengthFieldSize(data, selptr);
									sel.name = decodeString(data, selptr, nameLength);
									selptr += nameLength;
									break;
								case 12:
									// After tag 12, one byte names what follows: 64 starts an
									// option and 63 an option group; any other byte is consumed
									// and ignored.
									int optionTag = data[selptr];
									++selptr;
									if (optionTag == 64) {
										FormValue fv = new FormValue(sel);
										optionTag = readTag(data, selptr);
										selptr += tagSize(data, selptr);

										// Option sub-tags are read until the next tag 12 or the
										// end of the body. Each has a length field, but 200, 201
										// and 199 use that field alone as their value and have no
										// payload to skip.
										while (optionTag != 12 && selptr < selend) {
											int valueLength = readLength(data, selptr);
											selptr += lengthFieldSize(data,
													selptr);
											switch (optionTag) {
											case 155:
												fv.label = decodeString(data,
														selptr, valueLength);
												selptr += valueLength;
												break;
											case 144:
												String selectedValue = null;
												if ((selectedValue = decodeString(data,
														selptr, valueLength)) != null
														&& (selectedValue.toLowerCase()
																.endsWith("selected") || selectedValue
																.toLowerCase()
																.endsWith("true"))) {
													// selectedIndex becomes the position this option
													// will take, the current size of options, so a later
													// selected option overrides an earlier one; the byte
													// cast wraps positions above 127.
													fv.selected = fv.defaultSelected = true;
													if (sel.options != null) {
														sel.selectedIndex = (byte) sel.options
																.size();
													} else {
														sel.selectedIndex = 0;
													}
												} else {
													fv.selected = false;
												}

												selptr += valueLength;
												break;
											case 200:
												// The length-field value itself is kept as the
												// option's jsNode.
												fv.jsNode = valueLength;
												break;
											case 160:
												fv.value = decodeString(data,
														selptr, valueLength);
												selptr += valueLength;
												break;
											case 182:
												fv.label = decodeString(data,
														selptr, valueLength);
												selptr += valueLength;
												break;
											case 201:
											case 199:
												break;
											default:
												selptr += valueLength;
											}

											if (selptr < selend) {
												optionTag = readTag(data, selptr);
												selptr += tagSize(data, selptr);
											}
										}

										// step back so the closing tag 12 is read again by the outer loop
										if (optionTag == 12) {
											// One byte is enough because tag 12 is always read in
											// its one-byte form; prefixed tags are 256 or more.
											--selptr;
										}

										sel.options.addElement(fv);
										// continue bypasses the break below and resumes the outer
										// loop at the closing tag 12.
										continue;
									}

									if (optionTag == 63) {
										Tag group = new Tag(sel);
										optionTag = readTag(data, selptr);
										selptr += tagSize(data, selptr);

										while (optionTag != 12 && selptr < selend) {
											int entryLength = readLength(data, selptr);
											selptr += lengthFieldSize(data,
													selptr);
											switch (optionTag) {
											case 116:
												group.text = decodeString(data,
														selptr, entryLength);
												break;
											case 146:
												// A group kind is taken from a one-byte value only;
												// other lengths give kind 0.
												if (entryLength == 1) {
													group.kind = data[selptr];
												} else {
													group.kind = 0;
												}
												break;
											}

											selptr += entryLength;
											if (selptr < selend) {
												optionTag = readTag(data, selptr);
												selptr += tagSize(data, selptr);
											}
										}

										if (optionTag == 12) {
											--selptr;
										}

										sel.options.addElement(group);
									}
									break;
								default:
									selptr += operandLength(data, (short) tag, selptr);
								}
							}

							// With no option selected, or option 0 selected, the first FormValue
							// becomes selected; for example [group, option, option] gives index 1.
							if (sel.selectedIndex == 0) {
								for (byte optIdx = 0; optIdx < sel.options
										.size(); optIdx++) {
									Object option = sel.options
											.elementAt(optIdx);
									if (option instanceof FormValue) {
										sel.selectedIndex = optIdx;
										break;
									}
								}
							}
							// initialIndex keeps the parse-time choice alongside the current
							// selectedIndex.
							sel.initialIndex = sel.selectedIndex;
						}

						this.info.primaryBuffer.addObject(sel);
					}
				} else {
					// Ranked nodes compete for defaultValue: attribute 217 equal to 1 forces rank
					// 5, otherwise attribute 155 is parsed as the rank.
					if (this.trackSelection) {
						if (typeCode == 2) {
							String rankText = node.getString((short) 155);
							int rank;
							if (node.getInt((short) 217) == 1) {
								rank = 5;
							} else {
								rank = ByteUtil.parseNumber(rankText);
							}

							// Non-positive ranks are ignored and ties go to the later node: ranks
							// 3, 1, 1 leave bestRank 1 with the value of the third node.
							if (rank > 0
									&& (this.bestRank == 0 || rank <= this.bestRank)) {
								this.bestRank = rank;
								this.defaultValue = node.getString((short) 110);
							}
						}
					}

					this.info.primaryBuffer.addObject(node);
				}
				// Advances by the declared length, not by what parseNodeAttributes read, and only
				// then marks the record complete.
				offset += length;
				this.parsedEnd = offset;
			}
		} catch (ArrayIndexOutOfBoundsException e) {

		}
	}

	/**
	 * Fills node from one record body: the geometry varints (except for kind 8), then the
	 * operands. It records the operand region in dataOffset and dataLength for later parsers. It
	 * also acts on some operands directly: form definitions and header entries under tag 12,
	 * nested child records under tag 13, and a title under tag 156.
	 */
	private void parseNodeAttributes(LayoutNode node, byte[] data, int offset,
			int length) {
		int attrEnd = offset + length;
		boolean hasText = false;
		if (node.kind != 8) {
			node.left = readVarint(data, offset);
			offset += varintLength(data, offset);
			node.top = readVarint(data, offset);
			offset += varintLength(data, offset);
			node.width = readVarint(data, offset);
			offset += varintLength(data, offset);
			node.height = readVarint(data, offset);
			offset += varintLength(data, offset);
		}

		node.dataOffset = offset;
		node.dataLength = attrEnd - offset;

		// Tags not handled below are skipped by operandLength.
		while (offset < attrEnd && offset <= data.length) {
			short tagLength = tagSize(data, offset);
			short key = readTag(data, offset);
			offset += tagLength;
			switch (key) {
			case 0:
			default:

				offset += operandLength(data, key, offset);

				break;
			case 12:

				// Type code bytes '!', 'a', 'e' and 's' define a form, ':' is followed by header
				// entries, and '_' marks the node as text for tag 156 later in the body.
				if (data[offset] != 33 && data[offset] != 97
						&& data[offset] != 101 && data[offset] != 115) {
					if (data[offset] == 58) {
						offset++;
						offset += parseOptionEntries(this.info.headers, data,
								offset, attrEnd);
					} else {
						if (data[offset] == 95) {
							hasText = true;
						}

						// Any other type code is a single byte, the width operandLength gives for
						// tag 12.
						offset += operandLength(data, key, offset);
					}
				} else {
					// Form kinds: 33 gives 0, 97 gives 1, 101 gives 3, 115 gives 2.
					MultipartForm mf = new MultipartForm();
					switch (data[offset]) {
					case 33:
						mf.kind = 0;
						break;
					case 97:
						mf.kind = 1;
						break;
					case 101:
						mf.kind = 3;
						break;
					case 115:
						mf.kind = 2;
					}

					++offset;
					// the form attributes are read ahead without moving offset
					int remaining = attrEnd - offset;
					int pos = offset;
					// The look-ahead covers the rest of this record body, so the outer loop sees
					// the form attributes again and skips them by size.
					if (remaining != 0 && data.length >= pos + remaining) {
						int end = remaining + pos;

						while (pos < end) {
							key = readTag(data, pos);
							pos += tagSize(data, pos);
							switch (key) {
							case 69:
							case 110:
								int nameLength = readLength(data, pos);
								pos += lengthFieldSize(data, pos);
								mf.name = decodeString(data, pos, nameLength);
								pos += nameLength;
								break;
							case 200:
								pos += lengthFieldSize(data, pos);
								break;
							case 201:
								// The id is the value of the length field itself, matching how
								// fields and selects read tag 201.
								mf.id = readLength(data, pos);
								pos += lengthFieldSize(data, pos);
								break;
							case 125:
								int methodLength = readLength(data, pos);
								pos += lengthFieldSize(data, pos);
								String method;
								// A method ending in 'get', in any case, gives 1; every other
								// value gives 0.
								if ((method = decodeString(data, pos,
										methodLength)).toLowerCase().endsWith(
										"get")) {
									mf.method = 1;
								} else {
									mf.method = 0;
								}

								pos += methodLength;
								break;
							case 173:
								int uploadLength = readLength(data, pos);
								pos += lengthFieldSize(data, pos);
								String upload = null;
								// Upload is set only for 'true' after trimming and ignoring case;
								// it is never cleared here.
								if ((upload = decodeString(data, pos,
										uploadLength)) != null
										&& upload.trim()
												.equalsIgnoreCase("true")) {
									mf.upload = true;
								}

								pos += uploadLength;
								break;
							case 103:
								int encodingLength = readLength(data, pos);
								pos += lengthFieldSize(data, pos);

								mf.encoding = decodeString(data, pos, encodingLength);
								pos += encodingLength;
								break;
							default:
								pos += operandLength(data, key, pos);
							}
						}
					}

					// The form is registered even when the look-ahead found no attributes.
					this.info.forms.addObject(mf);
				}
				break;
			case 13:
				// Tag 13 holds child records, each with its own tag, length and body, parsed
				// recursively under the same rules.
				int childrenLength = readLength(data, offset);
				DataBuffer children = new DataBuffer();
				offset += lengthFieldSize(data, offset);
				int childrenEnd = childrenLength + offset;
				while (offset < childrenEnd && offset <= data.length) {
					LayoutNode childNode = new LayoutNode(node.source);
					key = readTag(data, offset);
					offset += tagSize(data, offset);
					childNode.kind = key;
					int childLength = readLength(data, offset);
					offset += lengthFieldSize(data, offset);
					parseNodeAttributes(childNode, data, offset, childLength);
					offset += childLength;
					children.addObject(childNode);
				}
				int size;
				// children stays unset when the block holds no records.
				if ((size = children.size()) > 0) {
					node.children = new LayoutNode[size];
					for (int i = 0; i < size; i++) {
						node.children[i] = (LayoutNode) children.getObject(i);
					}
				}

				break;
			case 156:
				// The text becomes the page title only when tag 12 with '_' came earlier in this
				// same body, the node is kind 8 and node.source.name is null; otherwise it is
				// skipped by size.
				if (hasText && 8 == node.kind && node.source.name == null) {
					int len = readLength(data, offset);
					offset += lengthFieldSize(data, offset);
					String s = decodeString(data, offset, len);
					this.sink.setTitle(s);
					offset += len;
				} else {
					offset += operandLength(data, key, offset);
				}
			}
		}
	}

		// Collects entries from tags 95, 113 and 127 until tag 12 or another tag; returns the bytes consumed
		private static int parseOptionEntries(Vector entries, byte[] data,
			int offset, int limit) {
		// A repeated value, label or name closes the current entry and starts a new one. For
		// example, name a, value x, name b, value y yields {a, x} and then {b, y}.
		int start = offset;
		AttributeEntry entry = new AttributeEntry();
		
		while (offset < limit) {
			short tag = readTag(data, offset);
			// Tag 12 is left unread so the caller sees it; it ends the list just as the end of the
			// range does.
			if (tag == 12) {
				break;
			}
			switch (tag) {
			case 95:{
				offset += tagSize(data, offset);
				int size = readLength(data, offset);
				offset += lengthFieldSize(data, offset);
				if (entry.value != null) {
					entries.addElement(entry);
					entry = new AttributeEntry();
				}
				entry.value = decodeString(data, offset, size);
				offset += size;
			}
				break;
			case 113:{
				offset += tagSize(data, offset);
				int size = readLength(data, offset);
				offset += lengthFieldSize(data, offset);
				// A repeated label or name pushes the current entry even if it has no value,
				// unlike the final entry.
				if (entry.label != null) {
					entries.addElement(entry);
					entry = new AttributeEntry();
				}
				entry.label = decodeString(data, offset, size);
				offset += size;
			}
			break;
			case 127:
				offset += tagSize(data, offset);
				int size = readLength(data, offset);
				offset += lengthFieldSize(data, offset);
				if (entry.name != null) {
					entries.addElement(entry);
					entry = new AttributeEntry();
				}
				entry.name = decodeString(data, offset, size);
				offset += size;
				break;
			default:
				// Any other tag ends the list unread; the last entry is kept only if it has a
				// value.
				if (entry.value != null) {
					entries.addElement(entry);					
				}
				
				return offset - start;
			}
		}
		
		if (entry.value != null) {
			entries.addElement(entry);
		}
		return offset - start;
	}

	/**
	 * Sets FormField attributes from its operand region. text starts as the empty string whenever
	 * the region is in range, so fields without tag 160 still have text.
	 */
	private static void parseInputAttributes(FormField field, byte[] data,
			int start, int length) {
		if (length > 0 && data.length >= length + start) {
			int end = length + start;
			field.text = "";

			while (start < end) {
				short tag = readTag(data, start);
				start += tagSize(data, start);
				switch (tag) {
				case 83:
					int checkedLength = readLength(data, start);
					start += lengthFieldSize(data, start);
					String checked = decodeString(data, start, checkedLength);
					field.checked = false;
					// Unlike disabled and readonly, checked needs the whole value to equal
					// 'checked', ignoring case.
					if (checked.toLowerCase().equals("checked")) {
						field.checked = true;
					}

					start += checkedLength;
					break;
				case 102:
					int disabledLen = readLength(data, start);
					start += lengthFieldSize(data, start);
					String disabledStr;
					if ((disabledStr = decodeString(data, start, disabledLen)) != null
							&& disabledStr.toLowerCase().endsWith("disabled")) {
						field.disabled = true;
					} else {
						field.disabled = false;
					}

					start += disabledLen;
					break;
				case 127:
					int nameLength = readLength(data, start);
					start += lengthFieldSize(data, start);

					field.fieldName = decodeString(data, start, nameLength);
					start += nameLength;
					break;
				case 135:
					int readOnlyLength = readLength(data, start);
					start += lengthFieldSize(data, start);
					String readOnlyValue;
					if ((readOnlyValue = decodeString(data, start,
							readOnlyLength)) != null
							&& readOnlyValue.toLowerCase().endsWith("readonly")) {
						field.readOnly = true;
					} else {
						field.readOnly = false;
					}

					start += readOnlyLength;
					break;
				case 148:
					int labelLength = readLength(data, start);
					start += lengthFieldSize(data, start);

					field.imageUrl = decodeString(data, start, labelLength);
					start += labelLength;
					break;
				case 157:
					int typeLength = readLength(data, start);
					start += lengthFieldSize(data, start);

					// The input type is the first payload byte; a payload longer than one byte, or
					// a value of 13 or more, falls back to 0.
					field.inputType = data[start];
					if (typeLength > 1 || field.inputType >= 13 && field.inputType != 12) {
						field.inputType = 0;
					}

					start += typeLength;
					break;
				case 160:
					int valueLength = readLength(data, start);
					start += lengthFieldSize(data, start);

					field.text = decodeString(data, start, valueLength);
					start += valueLength;
					break;
				case 176:
					int fieldNameLength = readLength(data, start);
					start += lengthFieldSize(data, start);

					field.inputFormat = decodeString(data, start, fieldNameLength);
					start += fieldNameLength;
					break;
				case 201:
					// As for selects, the form id is the length-field value; the field is linked
					// both ways with the first form that has that id.
					int formId = readLength(data, start);
					MultipartForm form = null;
					if (field.source.forms != null && formId != Integer.MIN_VALUE) {
						for (int i = 0; i < field.source.forms.size(); i++) {
							form = (MultipartForm) field.source.forms.getObject(i);
							if (form.id == formId) {
								break;
							}
							form = null;
						}

						if (form != null && form.parts != null) {
							form.parts.addElement(field);
							field.form = form;
						}
					}

					start += lengthFieldSize(data, start);
					break;
				default:
					start += operandLength(data, tag, start);
				}
			}
			return;
		} else {
			return;
		}
	}
}
