/*
 * Maps encoding names and RTF charset numbers to integer IDs. These IDs match the item positions
 * in the CharManagerDialog encoding combo box, where position 0 is the system default. For
 * example, 1 is "Cyrillic (Windows-1251)" and 34 is "Cyrillic Ancient (KOI8-C)". Both static
 * methods are stateless lookups and can be called in any order. Each returns -1 when the input is
 * not recognised, so callers must check for that before using the result as a combo index or table
 * number.
 */
package clark.charConverter;

/**
 * Utility class for MIME to Clark encoding values conversion
 */
public class EncodingNames {


	/**
	 * Converts encoding names into internal ID's.
	 *
	 * Returned values somehow correspond to file numbers.
	 *
	 * @param	encodingName	Any string name, corresponding to Java or MIME encoding
	 * @returns	-1 if not recognized, otherwise internal encoding ID
	 */
	public static int getCode(String encodingName) {
		// The argument must not be null, because trim() is called on it before any comparison.
		// Trimming plus equalsIgnoreCase lets padded or mixed-case names match: " koi8-R " trims
		// to "koi8-R", matches "KOI8-R" ignoring case, and returns 32. Each alias group is checked
		// in turn, and the first match wins. No name appears in two groups, so the order of the
		// checks does not change the result. The numbers are not in file order, though:
		// windows-1258 gives 10 while windows-874 gives 9, and KOI8-C gives 34 while KOI8-U gives
		// 33.
		encodingName=encodingName.trim();
		//	 Converting MIME to Clark
		if(encodingName.equalsIgnoreCase("windows-1251")) return 1;
		else if(encodingName.equalsIgnoreCase("windows-1250")) return 2;
		else if(encodingName.equalsIgnoreCase("windows-1252")) return 3;
		else if(encodingName.equalsIgnoreCase("windows-1254")) return 4;
		else if(encodingName.equalsIgnoreCase("windows-1253")) return 5;
		else if(encodingName.equalsIgnoreCase("windows-1255")) return 6;
		else if(encodingName.equalsIgnoreCase("windows-1257")) return 7;
		else if(encodingName.equalsIgnoreCase("windows-1256")) return 8;
		else if(encodingName.equalsIgnoreCase("windows-1258")) return 10;
		else if(encodingName.equalsIgnoreCase("windows-874")) return 9;
		
		else if(encodingName.equalsIgnoreCase("ISO-8859-5") || encodingName.equalsIgnoreCase("iso-ir-144") || encodingName.equalsIgnoreCase("ISO_8859-5")
			   || encodingName.equalsIgnoreCase("ISO_8859-5:1988") || encodingName.equalsIgnoreCase("cyrillic") || encodingName.equalsIgnoreCase("csISOLatinCyrillic")) return 11;
		else if(encodingName.equalsIgnoreCase("ISO_8859-7:1987") || encodingName.equalsIgnoreCase("iso-ir-126") || encodingName.equalsIgnoreCase("ISO_8859-7")
				|| encodingName.equalsIgnoreCase("ISO-8859-7") || encodingName.equalsIgnoreCase("ELOT_928") || encodingName.equalsIgnoreCase("ECMA-118")
				|| encodingName.equalsIgnoreCase("greek") || encodingName.equalsIgnoreCase("greek8") || encodingName.equalsIgnoreCase("csISOLatinGreek")) return 12;
		else if(encodingName.equalsIgnoreCase("ISO-8859-9-Windows-Latin-5") || encodingName.equalsIgnoreCase("csWindows31Latin5") || 
				encodingName.equalsIgnoreCase("ISO_8859-9:1989") || encodingName.equalsIgnoreCase("iso-ir-148") ||
				encodingName.equalsIgnoreCase("ISO_8859-9") || encodingName.equalsIgnoreCase("ISO-8859-9") || 
				encodingName.equalsIgnoreCase("latin5") || encodingName.equalsIgnoreCase("csISOLatin5") ||
				encodingName.equalsIgnoreCase("l5"))	return 13;
		else if(encodingName.equalsIgnoreCase("ISO_8859-6:1987") || encodingName.equalsIgnoreCase("iso-ir-127") || encodingName.equalsIgnoreCase("ISO_8859-6") ||
				encodingName.equalsIgnoreCase("ISO-8859-6") || encodingName.equalsIgnoreCase("ECMA-114") || encodingName.equalsIgnoreCase("ASMO-708") ||
				encodingName.equalsIgnoreCase("arabic") || encodingName.equalsIgnoreCase("csISOLatinArabic")) return 14;
		else if(encodingName.equalsIgnoreCase("ISO_8859-4:1988") || encodingName.equalsIgnoreCase("iso-ir-110") || encodingName.equalsIgnoreCase("ISO_8859-4") || 
				encodingName.equalsIgnoreCase("ISO-8859-4") || encodingName.equalsIgnoreCase("latin4") || encodingName.equalsIgnoreCase("l4") ||
				encodingName.equalsIgnoreCase("csISOLatin4")) return 15;
		else if(encodingName.equalsIgnoreCase("ISO_8859-8:1988") || encodingName.equalsIgnoreCase("iso-ir-138") || encodingName.equalsIgnoreCase("ISO_8859-8") || 
				encodingName.equalsIgnoreCase("ISO-8859-8") || encodingName.equalsIgnoreCase("hebrew") || encodingName.equalsIgnoreCase("csISOLatinHebrew")) return 16;
		else if(encodingName.equalsIgnoreCase("iso-8859-15") || encodingName.equalsIgnoreCase("ISO_8859-15")) return 17;
		else if(encodingName.equalsIgnoreCase("ISO_8859-1:1987") || encodingName.equalsIgnoreCase("iso-ir-100") || encodingName.equalsIgnoreCase("ISO_8859-1") ||
				encodingName.equalsIgnoreCase("ISO-8859-1") || encodingName.equalsIgnoreCase("latin1") || encodingName.equalsIgnoreCase("l1") ||
				encodingName.equalsIgnoreCase("IBM819") || encodingName.equalsIgnoreCase("CP819") || encodingName.equalsIgnoreCase("csISOLatin1")) return 18;
		else if(encodingName.equalsIgnoreCase("ISO_8859-2:1987") || encodingName.equalsIgnoreCase("iso-ir-101") || encodingName.equalsIgnoreCase("ISO_8859-2") || 
				encodingName.equalsIgnoreCase("ISO-8859-2") || encodingName.equalsIgnoreCase("latin2") || encodingName.equalsIgnoreCase("l2") ||
				encodingName.equalsIgnoreCase("csISOLatin2") || encodingName.equalsIgnoreCase("ISO-8859-2-Windows-Latin-2") || 
				encodingName.equalsIgnoreCase("csWindows31Latin2")) return 19;
		else if(encodingName.equalsIgnoreCase("ISO_8859-3:1988") || encodingName.equalsIgnoreCase("iso-ir-109") || encodingName.equalsIgnoreCase("ISO_8859-3") ||
				encodingName.equalsIgnoreCase("ISO-8859-3") || encodingName.equalsIgnoreCase("latin3") || encodingName.equalsIgnoreCase("l3") ||
				encodingName.equalsIgnoreCase("csISOLatin3")) return 20;
		
		else if(encodingName.equalsIgnoreCase("IBM855") || encodingName.equalsIgnoreCase("855") || encodingName.equalsIgnoreCase("cp855") ||
				encodingName.equalsIgnoreCase("csIBM855")) return 21;
		else if(encodingName.equalsIgnoreCase("IBM437") || encodingName.equalsIgnoreCase("cp437") || encodingName.equalsIgnoreCase("437") ||
				encodingName.equalsIgnoreCase("csPC8CodePage437")) return 22;
		else if(encodingName.equalsIgnoreCase("IBM720")) return 23;
		else if(encodingName.equalsIgnoreCase("IBM737")) return 24;
		else if(encodingName.equalsIgnoreCase("IBM775") || encodingName.equalsIgnoreCase("cp775") || encodingName.equalsIgnoreCase("csPC775Baltic")) return 25;
		else if(encodingName.equalsIgnoreCase("IBM850") || encodingName.equalsIgnoreCase("cp850") || encodingName.equalsIgnoreCase("850") ||
				encodingName.equalsIgnoreCase("csPC850Multilingual")) return 26;
		else if(encodingName.equalsIgnoreCase("IBM852") || encodingName.equalsIgnoreCase("cp852") || encodingName.equalsIgnoreCase("852") ||
				encodingName.equalsIgnoreCase("csPCp852")) return 27;
		else if(encodingName.equalsIgnoreCase("IBM857") || encodingName.equalsIgnoreCase("857") || encodingName.equalsIgnoreCase("cp857") ||
				encodingName.equalsIgnoreCase("csIBM857")) return 28;
		else if(encodingName.equalsIgnoreCase("IBM00858") || encodingName.equalsIgnoreCase("CCSID00858") || encodingName.equalsIgnoreCase("CP00858") ||
				encodingName.equalsIgnoreCase("PC-Multilingual-850+euro")) return 29;
		else if(encodingName.equalsIgnoreCase("IBM862") || encodingName.equalsIgnoreCase("cp862") || encodingName.equalsIgnoreCase("862") ||
				encodingName.equalsIgnoreCase("csPC862LatinHebrew")) return 30;
		else if(encodingName.equalsIgnoreCase("IBM866") || encodingName.equalsIgnoreCase("cp866") || encodingName.equalsIgnoreCase("866") ||
				encodingName.equalsIgnoreCase("csIBM866")) return 31;
		else if(encodingName.equalsIgnoreCase("KOI8-R") || encodingName.equalsIgnoreCase("csKOI8R")) return 32;
		else if(encodingName.equalsIgnoreCase("KOI8-C")) return 34;
		else if(encodingName.equalsIgnoreCase("KOI8-U")) return 33;
		else return -1;
	}

	/**
	 * Translates RTF charset numbers into Clark
	 *
	 * Returned values somehow correspond to file numbers. For details, see getCode() above
	 *	 
	 * @param	code	RTF code as string (since we may ask with any number...)
	 * @returns	-1 if not recognized, otherwise internal encoding ID
	 */
	public static int detectRTFEncoding(String code){

		// The charset number arrives as text, so it has to be parsed before it can be switched on.
		int rtfCode;
		// Integer.parseInt throws NumberFormatException for null, empty, signless-garbage or
		// padded input such as " 1251" or "12a". The catch below turns all of those into -1 rather
		// than letting the exception reach the caller.
		try{		
			rtfCode = Integer.parseInt(code);
		}
		// Nothing was parsed
		catch(Exception ex){
			// So, we have nothing to change
			return -1;
		}
		// All codes here have at least three digits, so we simply throw off others
		if(rtfCode<100) return -1;
		// Only values of 100 or more reach this point. The switch maps each listed code page to
		// the same ID that getCode gives for its name. For example, "1251" parses to 1251 and
		// returns 1, which is the combo position of Windows-1251.
		switch (rtfCode) {
			// 709 shares ID 14 with the ISO-8859-6 alias group in getCode, so both input paths
			// choose the same table.
			case 709:
				// ISO-8859-6 (Arabic)
				return 14;
			// The returned IDs are not ordered like the case labels. 1250 to 1252 give 2, 1, 3,
			// while 1253 and 1254 swap to 5 and 4, matching the combo order rather than the
			// numeric order.
			case 1250:
				// Windows-1250 (Latin1)
				return 2;
			case 1251:
				// Windows-1251 (Cyrillic)
				return 1;
			case 1252:
				// Windows-1252 (Latin 2)
				return 3;
			case 1253:
				// Windows-1253 (Greek)
				return 5;
			case 1254:
				// Windows-1254 (Latin 5)
				return 4;
			case 1255:
				// Windows-1255 (Hebrew)
				return 6;
			case 1256:
				// Windows-1256 (Arabic)
				return 8;
			case 1257:
				// Windows-1257 (Baltic)
				return 7;
			case 1258:
				// Windows-1258 (Vietnamese)
				return 10;
			// 874 sorts below the 1250-range codes but still maps to 9, its position just before
			// Windows-1258 (10) in the combo list.
			case 874:
				// Windows-874 (Thai)
				return 9;
			// The IBM code pages run 855, 437, 720 and up, mapping to the consecutive IDs 21 to 31
			// in the order they appear in the combo box.
			case 855:
				// IBM 855
				return 21;
			case 437:
				// IBM 437
				return  22;
			case 720:
				// IBM 720 (Arabic)
				return 23;
			case 737:
				// IBM 737 (Greek)
				return 24;
			case 775:
				// IBM 775 (Baltic)
				return 25;
			case 850:
				// IBM 850
				return 26;
			case 852:
				// IBM 852
				return 27;
			case 857:
				// IBM 857 (Turkish)
				return 28;
			case 858:
				// IBM Multilingual euro
				return 29;
			case 862:
				// IBM 862 (Hebrew)
				return 30;
			case 866:
				// IBM 866 (Russian Cyrillic)
				return 31;
			// 819 maps to 18, the same ID that getCode returns for the aliases "CP819" and
			// "IBM819".
			case 819:
				// ISO 8859-1 (Latin 1)
				return 18;
			// Any parsed value of 100 or more that is not listed falls through to here. For
			// example, 1200 or 65001 returns -1, so the caller keeps its current encoding. KOI8
			// tables (32 to 34) and the remaining ISO IDs (11 to 13, 15 to 17, 19 and 20) can only
			// be reached through getCode.
			default:
				return -1;
		}
	}

}
