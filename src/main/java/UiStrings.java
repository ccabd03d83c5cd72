public final class UiStrings {
	/**
	 * The fixed texts, by label slot. Slots 6, 16 and 19 are laid out but never drawn.
	 */
	final static String[] texts = { "Новая игра", "Продолжить", "Рекорды", "Настройки", "Помощь", "Выход", "", "Меню", "Количество", "дисков", "Начать", "Назад", "Башня собрана!", "Ходы", "Время", "Диски", "", "Ханойская башня", "Громкость", "" };
}
