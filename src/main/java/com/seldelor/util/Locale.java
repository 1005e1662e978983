package com.seldelor.util;

/**
* Locale ids and the locale info factory. A locale id packs two language letters and two country
* letters, each as 1 to 26 ('a' or 'A' is 1) or 0 for none: language letters in bits 5-9 and 0-4,
* country letters in bits 16-20 and 11-15, a variant in bits 21-27. Bits 28-31 flag pseudo-locales
* (0x2, 0x4, 0x6), which have no language or country. en-US is 1415342.
*/
public class Locale
{
	public static LocaleInfoFactoryImpl s_localeInfoFactory;

	/**
	* Create the factory named by Mapper.m_strMap[55], or the plain factory if that cannot be
	* loaded. Later calls keep the factory made first.
	*/
	public static synchronized void setDefaultLocaleInfoFactory()
	{
		if (s_localeInfoFactory != null)
			return;
		try
		{
			s_localeInfoFactory = (LocaleInfoFactoryImpl) Class.forName(Mapper.m_strMap[55]).getDeclaredConstructor().newInstance();
		}
		catch (Throwable t)
		{
			s_localeInfoFactory = new LocaleInfoFactoryImpl();
		}
	}

	public static int makeLocaleID(String language, String country, short variant)
	{
		return letter(language, 0) << 5 | letter(language, 1) | letter(country, 0) << 16
			| letter(country, 1) << 11 | (variant & 0x7F) << 21;
	}

	// 1 to 26 for the letter at i, 0 when there is none.
	private static int letter(String s, int i)
	{
		if (s == null || s.length() <= i)
			return 0;
		char c = Character.toLowerCase(s.charAt(i));
		return (c >= 'a' && c <= 'z') ? c - 'a' + 1 : 0;
	}

	// The two letters at the given bit offsets, starting from base; "" when the first is 0.
	private static String letters(int lcid, int shift1, int shift2, char base)
	{
		int c1 = (lcid >> shift1) & 0x1F;
		int c2 = (lcid >> shift2) & 0x1F;
		if (c1 == 0)
			return "";
		String s = String.valueOf((char) (base + c1 - 1));
		return c2 == 0 ? s : s + (char) (base + c2 - 1);
	}

	/**
	* Return the lower-case language code of a locale id, "" for none.
	*/
	public static String getLanguage(int lcid)
	{
		return letters(lcid, 5, 0, 'a');
	}

	/**
	* Return the upper-case country code of a locale id, "" for none.
	*/
	public static String getCountry(int lcid)
	{
		return letters(lcid, 16, 11, 'A');
	}

	/**
	* Return the Windows code page of the locale's language; 1252 for the others.
	*/
	public static short getCodePage(int lcid)
	{
		String language = getLanguage(lcid);
		if (language.equals("zh"))
		{
			String country = getCountry(lcid);
			return (short) ((country.equals("TW") || country.equals("HK") || country.equals("MO")) ? 950 : 936);
		}
		for (int i = 0; i < codePageLanguages.length; i++)
		{
			if (codePageLanguages[i].indexOf(" " + language + " ") >= 0)
				return codePages[i];
		}
		return 1252;
	}

	private static final short[] codePages = { 1250, 1251, 1253, 1254, 1255, 1256, 1257, 1258, 874, 932, 949 };
	private static final String[] codePageLanguages = {
		" pl cs sk hu hr sl ro sq bs ", " ru uk bg be mk sr kk ky tt mn ", " el ", " tr az ",
		" he iw yi ", " ar fa ur ", " lt lv et ", " vi ", " th ", " ja ", " ko " };

	/**
	* Return the country code that the workbook COUNTRY record holds for the locale (the
	* international dialling code; 2 for Canada). Unknown countries give 1.
	*/
	public static int getCountryCode(int lcid)
	{
		int i = countryNames.indexOf(" " + getCountry(lcid) + " ");
		return i < 0 ? 1 : countryCodes[i / 3];
	}

	private static final String countryNames =
		" US CA RU EG GR NL BE FR ES HU IT CH AT GB DK SE NO PL DE MX BR AU NZ TH JP KR VN CN TR IN"
		+ " PT IE IS FI CZ SK SI HR TW IL SA AR CL CO ";
	private static final int[] countryCodes = {
		1, 2, 7, 20, 30, 31, 32, 33, 34, 36, 39, 41, 43, 44, 45, 46, 47, 48, 49, 52, 55, 61, 64, 66,
		81, 82, 84, 86, 90, 91, 351, 353, 354, 358, 420, 421, 386, 385, 886, 972, 966, 54, 56, 57 };

	/**
	* True when the id names a language that Java knows: not 0 and not a pseudo-locale. Resources
	* fall back on English, so any such language serves as a UI locale.
	*/
	public static boolean isAvailableUILocale(int lcid)
	{
		String language = getLanguage(lcid);
		return (lcid & 0xF0000000) == 0 && language.length() == 2
			&& java.util.Arrays.asList(java.util.Locale.getISOLanguages()).contains(language);
	}

	/**
	* Create an instance of base's subclass for the locale, named base_language_country or
	* base_language, or of base itself when there is none.
	*/
	public static Object createLocalizedInstance(Class base, int lcid) throws Exception
	{
		String language = getLanguage(lcid);
		if (language.length() != 0)
		{
			String[] names = { base.getName() + "_" + language + "_" + getCountry(lcid), base.getName() + "_" + language };
			for (int i = 0; i < names.length; i++)
			{
				try
				{
					return Class.forName(names[i]).getDeclaredConstructor().newInstance();
				}
				catch (ClassNotFoundException e)
				{
				}
			}
		}
		return base.getDeclaredConstructor().newInstance();
	}
} // class Locale
