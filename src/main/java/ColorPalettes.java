/**
 * Holds five public static int tables read by index elsewhere, with no logic of its own. paletteD
 * and offsetTable have ten entries each and the other three have fifteen; paletteC rises steadily
 * from first to last, and paletteB repeats one value at indexes 7 and 8.
 */
public final class ColorPalettes {
	public static final int[] paletteA = new int[] {
		15597055, 14089215, 13367807, 12646655, 6156031,
		6877183, 2807273, 9762047, 3859961, 1754585,
		3333617, 7598335, 5434879, 2280929, 11204351
	};
	public static final int[] paletteB = new int[] {
		14414950, 13954881, 15332407, 15790627, 15918627,
		15656544, 16508503, 16377792, 16377792, 16579970,
		16447908, 14744238, 15530888, 16702091, 16182179
	};
	public static final int[] paletteC = new int[] {
		9211276, 9474448, 9672083, 9934999, 10263964,
		10592929, 10921894, 11250859, 11579824, 11908789,
		12237754, 12632512, 14014421, 14606558, 15791088
	};
	public static final int[] paletteD = new int[] {
		16213251, 15881986, 14828036, 15411472, 16711680,
		16764830, 16763036, 16760726, 16757663, 16755360
	};
	public static final int[] offsetTable = new int[] {
		33792, 39936, 44288, 50688, 54792,
		13238167, 11206551, 8519566, 8518029, 8842128
	};
}
