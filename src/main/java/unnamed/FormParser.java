package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class FormParser {
	private int bestRank = 0;
	private boolean trackSelection = false;
	public String defaultValue = null;
	public boolean parsed = false;
	public int parsedEnd = 0;
	private DataBlock info;
	private PageEntry sink;

	public FormParser(PageEntry pageEntry, DataBlock formInfo,
			boolean tracksSelection) {
		this.sink = pageEntry;
		this.info = formInfo;
		this.trackSelection = tracksSelection;
	}

	public static int operandLength(byte[] data, short opcode, int offset) {
		int size = 0;
		if (operandKind(opcode) == 0) {
			int dataLength = readLength(data, offset);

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
				size = data[offset] == -1 ? 5 : 1;
				break;
			case 4:
				size = 4;
			}
		}
		return size;
	}

	public static short readShort(byte[] data, int offset) {		
		return (short) (((short) (data[offset++] & 255) << 8) | ((short) (data[offset] & 255)));
	}

	public static int readInt(byte[] data, int offset) {

		return (data[offset++] & 255) << 24 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8
				| (data[offset] & 255) ;
	}

	public static void normalizeLeadingNewline(byte[] string) {
		// an empty string has no first byte
		if (string.length > 0) {
			string[0] = string[0] == (byte) 10 ? (byte) 32 : string[0];
		}
	}

	// A 0xFF marker byte is followed by a 4-byte length, otherwise the byte itself is the length
	static int readLength(byte[] data, int offset) {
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
		int value = 0;
		while ((data[offset] & 128) != 0) {
			value = value << 7 | data[offset++] & 127;
		}
		return value << 7 | data[offset];
	}

	private static int varintLength(byte[] data, int offset) {
		int startOffset = offset;
		while ((data[offset] & 128) != 0) {
			offset++;
		}
		return offset - startOffset + 1;
	}

	static int lengthFieldSize(byte[] data, int offset) {
		return data[offset] == -1 ? 5 : 1;
	}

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

	static short readTag(byte[] data, int offset) {
		return (short) (data[offset] == -1 ? data[offset + 1] & 255 | 256
				: data[offset] & 255);
	}

	static short tagSize(byte[] data, int offset) {
		return (short) (data[offset] == -1 ? 2 : 1);
	}

	static int findOperandValue(short blockType, short targetCode, int offset,
			int totalLength, byte[] data) {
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
				case 3:

					return readLength(data, offset);
				}

			}
			offset += operandLength(data, operandCode, offset);
		}

		return Integer.MIN_VALUE; 
	}

	public static String decodeString(byte[] data, int offset, int length) {
		String s = "";
		if (offset < 0 || length < 0 || length > data.length - offset) {
			return s;
		}
		try {
			byte[] s2 = new byte[length];
			System.arraycopy(data, offset, s2, 0, length);
			normalizeLeadingNewline(s2);
			s = new String(s2, "UTF-8");
		} catch (Exception e) {
		}
		return s;
	}

	private int parseHeader(byte[] data) {
		try {
			if (data == null || data.length < 6) {
				return -1;
			}

			short blockType = readTag(data, 6); 

			int offset = 6 + tagSize(data, 6); 

			if (blockType != 33) {
				return -1; 
			}

			int length = readLength(data, offset);
			offset += lengthFieldSize(data, offset);
			int endOffset = length + offset - 1;

			if (data.length < endOffset) {
				return -1; 
			}

			this.info.left = readVarint(data, offset); 
			offset += varintLength(data, offset);
			this.info.top = readVarint(data, offset); 
			offset += varintLength(data, offset);
			this.info.width = readVarint(data, offset);
			offset += varintLength(data, offset);
			this.info.height = readVarint(data, offset);
			offset += varintLength(data, offset);

			this.info.dataOffset = offset;
			this.info.dataLength = endOffset - offset;
			while (offset < endOffset) {
				short operandCode = readTag(data, offset);
				offset += tagSize(data, offset);
				switch (operandCode) {
				case 12:
					this.info.typeCode = (short) data[offset++];
					if (this.info.typeCode == ':') {
						offset += parseOptionEntries(this.info.children2, data, offset,
								endOffset);
					}
					break;
				case 14:
					this.info.mode = data[offset++];
					break;
				case 8:
					this.info.color = readInt(data, offset) & 0x00FFFFFF;
					offset += 4;
					break;
				case 155:
					int len = readLength(data, offset);
					offset += lengthFieldSize(data, offset);
					if (len < 0 || len > data.length - offset) {
						return -1;
					}
					byte[] s2 = new byte[len];
					System.arraycopy(data, offset, s2, 0, len);
					offset += len;
					try {
						String textpart = new String(s2, "UTF-8");
						sink.setTitle(textpart);

					} catch (UnsupportedEncodingException e2) {
					}

					break;
				default:
					offset += operandLength(data, operandCode, offset);
				}
			}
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
				LayoutNode el1 = new LayoutNode(this.info);
				int type = readTag(data, offset);
				offset += tagSize(data, offset);
				if (dataLength <= offset) {
					return; 
				}
				el1.kind = (short) type;
				int length = readLength(data, offset);
				offset += lengthFieldSize(data, offset);
				if (dataLength < offset + length) {
					return; 
				}
				parseNodeAttributes(el1, data, offset, length);
				short t = (short) el1.getInt((short) 12); 
				int idx;
				switch (type) {
				case 22: 
					idx = t==72 ? 4 : 127;
					break;
				case 23: 
					idx = 4;
					break;
				case 15: 
					idx = t == 48 ? 0 : 127; 
					break;
				case 8: 
					if (t == 'c' || t == '\\') {
						
						int mfId = el1.getInt((short) 201);
						if (this.info.forms != null && mfId != Integer.MIN_VALUE) {
							for (int k = 0; k < this.info.forms.size(); k++) {
								MultipartForm mf = (MultipartForm) this.info.forms
										.getObject(k);
								if (mf.id == mfId) {
									mf.parts.addElement(el1);
								}
							}
						}

					}
					idx = 127;
					break;
				case 19: 
					idx = 2;
					break;
				case 21: 
					if (t == 48) {
						idx = 5;
					} else if (t == 16
							&& el1.getInt((short) 201) != Integer.MIN_VALUE) {
						idx = 5;
					} else {
						idx = 127;
					}
					break;
				case 30:
					idx = t == 48 ? 0 : (t == 83 ? 12 : 127);
					break;
				case 3: 
					idx = t == 48 ? 0 : 127; 
					break;
				case 36:
					idx = t == 48 ? 6 : 127; 
					break;
				default:
					idx = 127;
				}

				if (idx != 127) {
					if (idx != 4
							|| (el1.kind != 22 && el1.kind != 23)) {
						FormField f2 = new FormField(this.info);
						f2.copyFrom(el1);
						f2.inputType = (byte) idx;
						parseInputAttributes(f2, data, el1.dataOffset,
								el1.dataLength);
						this.info.primaryBuffer.addObject(f2);
					} else {
						SelectElement sel = new SelectElement(el1.source);
						sel.copyFrom(el1);
						int selstart = el1.dataOffset;
						int numBytes = el1.dataLength;
						int selptr = selstart;
						if (numBytes > 0 && data.length >= numBytes + selptr) {
							int selend = numBytes + selptr;
							while (selptr < selend) {
								int tag = readTag(data, selptr);
								selptr += tagSize(data, selptr);
								switch (tag) {
								case 146:
									selptr += lengthFieldSize(data, selptr);
									break;
								case 201:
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
									int selectEnd = readLength(data, selptr);
									selptr += lengthFieldSize(data, selptr);
									String select;
									if ((select = decodeString(data, selptr,
											selectEnd)) != null) {
										if (select.toLowerCase().endsWith(
												"disabled")) {
											sel.disabled = true;
										} else {
											sel.disabled = false;
										}
									} else {
										sel.disabled = false;
									}

									selptr += selectEnd;
									break;
								case 126:
									int multLength = readLength(data, selptr);
									selptr += lengthFieldSize(data, selptr);
									String mult = decodeString(data, selptr, multLength);
									if (!"true".equalsIgnoreCase(mult)
											&& !"multiple".equalsIgnoreCase(mult)) {
										sel.multiple = false;
									} else {
										sel.multiple = true;
									}

									selptr += multLength;
									break;
								case 127:
									int e = readLength(data, selptr);
									selptr += lengthFieldSize(data, selptr);
									sel.name = decodeString(data, selptr, e);
									selptr += e;
									break;
								case 12:
									int zt = (short) data[selptr];
									++selptr;
									if (zt == 64) {
										FormValue fv = new FormValue(sel);
										zt = readTag(data, selptr);
										selptr += tagSize(data, selptr);

										while (zt != 12 && selptr < selend) {
											int zl = readLength(data, selptr);
											selptr += lengthFieldSize(data,
													selptr);
											switch (zt) {
											case 155:
												fv.label = decodeString(data,
														selptr, zl);
												selptr += zl;
												break;
											case 144:
												String s = null;
												if ((s = decodeString(data,
														selptr, zl)) != null
														&& (s.toLowerCase()
																.endsWith("selected") || s
																.toLowerCase()
																.endsWith("true"))) {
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

												selptr += zl;
												break;
											case 200:
												fv.jsNode = zl;
												break;
											case 160:
												fv.value = decodeString(data,
														selptr, zl);
												selptr += zl;
												break;
											case 182:
												fv.label = decodeString(data,
														selptr, zl);
												selptr += zl;
												break;
											case 201:
											case 199:
												break;
											default:
												selptr += zl;
											}

											if (selptr < selend) {
												zt = readTag(data, selptr);
												selptr += tagSize(data, selptr);
											}
										}

										// step back so the closing tag 12 is read again by the outer loop
										if (zt == 12) {
											--selptr;
										}

										sel.options.addElement(fv);
										continue;
									}

									if (zt == 63) {
										Tag zr = new Tag(sel);
										zt = readTag(data, selptr);
										selptr += tagSize(data, selptr);

										while (zt != 12 && selptr < selend) {
											int entryLength = readLength(data, selptr);
											selptr += lengthFieldSize(data,
													selptr);
											switch (zt) {
											case 116:
												zr.text = decodeString(data,
														selptr, entryLength);
												break;
											case 146:
												if (entryLength == 1) {
													zr.kind = data[selptr];
												} else {
													zr.kind = 0;
												}
												break;
											}

											selptr += entryLength;
											if (selptr < selend) {
												zt = readTag(data, selptr);
												selptr += tagSize(data, selptr);
											}
										}

										if (zt == 12) {
											--selptr;
										}

										sel.options.addElement(zr);
									}
									break;
								default:
									selptr += operandLength(data, (short) tag, selptr);
								}
							}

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
							sel.initialIndex = sel.selectedIndex;
						}

						this.info.primaryBuffer.addObject(sel);
					}
				} else {
					if (this.trackSelection) {
						if (t == 2) {
							String savedNum = el1.getString((short) 155);
							int v;
							if (el1.getInt((short) 217) == 1) {
								v = 5;
							} else {
								v = ByteUtil.parseNumber(savedNum);
							}

							if (v > 0
									&& (this.bestRank == 0 || v <= this.bestRank)) {
								this.bestRank = v;
								this.defaultValue = el1.getString((short) 110);
							}
						}
					}

					this.info.primaryBuffer.addObject(el1);
				}
				offset += length;
				this.parsedEnd = offset;
			}
		} catch (ArrayIndexOutOfBoundsException e) {

		}
	}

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

		while (offset < attrEnd && offset <= data.length) {
			short atr = tagSize(data, offset);
			short key = readTag(data, offset);
			offset += atr;
			switch (key) {
			case 0:
			default:

				offset += operandLength(data, key, offset);

				break;
			case 12:

				if (data[offset] != 33 && data[offset] != 97
						&& data[offset] != 101 && data[offset] != 115) {
					if (data[offset] == 58) {
						offset++;
						offset += parseOptionEntries(this.info.children2, data,
								offset, attrEnd);
					} else {
						if (data[offset] == 95) {
							hasText = true;
						}

						offset += operandLength(data, key, offset);
					}
				} else {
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
					int endAtt = attrEnd - offset;
					int startAtt = offset;
					if (endAtt != 0 && data.length >= startAtt + endAtt) {
						int end = endAtt + startAtt;

						while (startAtt < end) {
							key = readTag(data, startAtt);
							startAtt += tagSize(data, startAtt);
							switch (key) {
							case 69:
							case 110:
								int mfName2 = readLength(data, startAtt);
								startAtt += lengthFieldSize(data, startAtt);
								mf.name = decodeString(data, startAtt, mfName2);
								startAtt += mfName2;
								break;
							case 200:
								startAtt += lengthFieldSize(data, startAtt);
								break;
							case 201:
								mf.id = readLength(data, startAtt);
								startAtt += lengthFieldSize(data, startAtt);
								break;
							case 125:
								int mfMethod2 = readLength(data, startAtt);
								startAtt += lengthFieldSize(data, startAtt);
								String ms;
								if ((ms = decodeString(data, startAtt,
										mfMethod2)).toLowerCase().endsWith(
										"get")) {
									mf.method = 1;
								} else {
									mf.method = 0;
								}

								startAtt += mfMethod2;
								break;
							case 173:
								int isUpload = readLength(data, startAtt);
								startAtt += lengthFieldSize(data, startAtt);
								String c = null;
								if ((c = decodeString(data, startAtt,
										isUpload)) != null
										&& c.trim()
												.equalsIgnoreCase("true")) {
									mf.upload = true;
								}

								startAtt += isUpload;
								break;
							case 103:
								int enc = readLength(data, startAtt);
								startAtt += lengthFieldSize(data, startAtt);

								mf.encoding = decodeString(data, startAtt, enc);
								startAtt += enc;
								break;
							default:
								startAtt += operandLength(data, key, startAtt);
							}
						}
					}

					this.info.forms.addObject(mf);
				}
				break;
			case 13:
				int inputLength = readLength(data, offset);
				DataBuffer children = new DataBuffer();
				offset += lengthFieldSize(data, offset);
				int inputEnd = inputLength + offset;
				while (offset < inputEnd && offset <= data.length) {
					LayoutNode childNode = new LayoutNode(node.source);
					key = readTag(data, offset);
					offset += tagSize(data, offset);
					childNode.kind = key;
					int len2 = readLength(data, offset);
					offset += lengthFieldSize(data, offset);
					parseNodeAttributes(childNode, data, offset, len2);
					offset += len2;
					children.addObject(childNode);
				}
				int size;
				if ((size = children.size()) > 0) {
					node.children = new LayoutNode[size];
					for (int i = 0; i < size; i++) {
						node.children[i] = (LayoutNode) children.getObject(i);
					}
				}

				break;
			case 156:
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
		private static int parseOptionEntries(Vector vector, byte[] data,
			int offset, int limit) {
		int start = offset;
		AttributeEntry entry = new AttributeEntry();
		
		while (offset < limit) {
			short tagtype = readTag(data, offset);
			if (tagtype == 12) {
				break;
			}
			switch (tagtype) {
			case 95:{
				offset += tagSize(data, offset);
				int size = readLength(data, offset);
				offset += lengthFieldSize(data, offset);
				if (entry.value != null) {
					vector.addElement(entry);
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
				if (entry.label != null) {
					vector.addElement(entry);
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
					vector.addElement(entry);
					entry = new AttributeEntry();
				}
				entry.name = decodeString(data, offset, size);
				offset += size;
				break;
			default:
				if (entry.value != null) {
					vector.addElement(entry);					
				}
				
				return offset - start;
			}
		}
		
		if (entry.value != null) {
			vector.addElement(entry);
		}
		return offset - start;
	}

	private static void parseInputAttributes(FormField zoomy, byte[] data,
			int start, int length) {
		if (length > 0 && data.length >= length + start) {
			int end = length + start;
			zoomy.text = "";

			while (start < end) {
				short tag = readTag(data, start);
				start += tagSize(data, start);
				switch (tag) {
				case 83:
					int checkedLength = readLength(data, start);
					start += lengthFieldSize(data, start);
					String checked = decodeString(data, start, checkedLength);
					zoomy.checked = false;
					if (checked.toLowerCase().equals("checked")) {
						zoomy.checked = true;
					}

					start += checkedLength;
					break;
				case 102:
					int disabledLen = readLength(data, start);
					start += lengthFieldSize(data, start);
					String disabledStr;
					if ((disabledStr = decodeString(data, start, disabledLen)) != null
							&& disabledStr.toLowerCase().endsWith("disabled")) {
						zoomy.disabled = true;
					} else {
						zoomy.disabled = false;
					}

					start += disabledLen;
					break;
				case 127:
					int nameLength = readLength(data, start);
					start += lengthFieldSize(data, start);

					zoomy.fieldName = decodeString(data, start, nameLength);
					start += nameLength;
					break;
				case 135:
					int readLimitStr = readLength(data, start);
					start += lengthFieldSize(data, start);
					String readLimitStr2;
					if ((readLimitStr2 = decodeString(data, start,
							readLimitStr)) != null
							&& readLimitStr2.toLowerCase().endsWith("readonly")) {
						zoomy.readOnly = true;
					} else {
						zoomy.readOnly = false;
					}

					start += readLimitStr;
					break;
				case 148:
					int maxLength = readLength(data, start);
					start += lengthFieldSize(data, start);

					zoomy.imageUrl = decodeString(data, start, maxLength);
					start += maxLength;
					break;
				case 157:
					int typeLength = readLength(data, start);
					start += lengthFieldSize(data, start);

					zoomy.inputType = data[start];
					if (typeLength > 1 || zoomy.inputType >= 13 && zoomy.inputType != 12) {
						zoomy.inputType = 0;
					}

					start += typeLength;
					break;
				case 160:
					int valueLength = readLength(data, start);
					start += lengthFieldSize(data, start);

					zoomy.text = decodeString(data, start, valueLength);
					start += valueLength;
					break;
				case 176:
					int endingLength = readLength(data, start);
					start += lengthFieldSize(data, start);

					zoomy.inputFormat = decodeString(data, start, endingLength);
					start += endingLength;
					break;
				case 201:
					int mfIndex2 = readLength(data, start);
					MultipartForm mf2 = null;
					if (zoomy.source.forms != null && mfIndex2 != Integer.MIN_VALUE) {
						for (int i = 0; i < zoomy.source.forms.size(); i++) {
							mf2 = (MultipartForm) zoomy.source.forms.getObject(i);
							if (mf2.id == mfIndex2) {
								break;
							}
							mf2 = null;
						}

						if (mf2 != null && mf2.parts != null) {
							mf2.parts.addElement(zoomy);
							zoomy.form = mf2;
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
