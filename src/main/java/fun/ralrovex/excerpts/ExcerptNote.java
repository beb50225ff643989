package fun.ralrovex.excerpts;

/**
 * Выдержка: текст, сезон и детали.
 */
public class ExcerptNote {
	/**
	 * Весь текст выдержки.
	 */
	private String rawText;
	/**
	 * Текст до символа '@'.
	 */
	private String body;
	/**
	 * Текст после '@' до запятой.
	 */
	private String season;
	/**
	 * Текст после запятой.
	 */
	private String detail;

	/**
	 * @param raw текст выдержки, {@link String}
	 */
	ExcerptNote(final String raw) {
		rawText = raw;
		parse(raw);
	}

	/**
	 * Разобрать текст выдержки.
	 * Символ '@' отделяет текст от сезона, запятая отделяет сезон от деталей.
	 *
	 * @param raw текст выдержки, {@link String}
	 */
	private void parse(final String raw) {

		// All fields start empty, so missing parts never stay null. A null raw text throws.
		body = season = detail = "";
		// Example: "Text @ winter, snow" gives body "Text", season "winter" and detail "snow". For
		// "@" alone, split returns an empty array and everything stays "".
		String[] parts = raw.split("@");
		if (parts.length > 0) {
			body = parts[0].trim();
		}
		if (parts.length > 1) {
			season = parts[1].trim();

			// Only the first comma splits. Text after a second comma or a second '@' is dropped.
			parts = season.split(",");
			if (parts.length > 1) {
				season = parts[0].trim();
				detail = parts[1].trim();
			}
		}
	}

	/**
	 * @return сезон выдержки
	 */
	String getSeason() {
		return season;
	}

	/**
	 * @return детали выдержки
	 */
	String getDetail() {
		return detail;
	}

	/**
	 * @return текст выдержки до символа '@'
	 */
	String getText() {
		return body;
	}

	/**
	 * @return модуль хеша всего текста выдержки
	 */
	int getHash() {
		return Math.abs(rawText.hashCode());
	}

	/**
	 * @return весь текст выдержки
	 */
	String getRawText() {
		return rawText;
	}

	boolean hasSeason() {
		return !season.isEmpty();
	}

	@Override
	public String toString() {

		String text;
		// Detail is never shown. The season goes on its own line only when present.
		if (getSeason().isEmpty())
			text = body;
		else
			text = body + "\n" + getSeason();

		return text;
	}
}
