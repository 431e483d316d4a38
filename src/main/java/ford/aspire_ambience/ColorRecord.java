package ford.aspire_ambience;

/**
 * One of the colours offered on the main screen: its label, its colour as an int and the RRGGBB
 * value sent to the lights.
 */
public class ColorRecord {

	private final String name;
	private final int value;
	private final String colorValue;

	public ColorRecord(String name, int value, String colorValue) {
		this.name = name;
		this.value = value;
		this.colorValue = colorValue;
	}
}
