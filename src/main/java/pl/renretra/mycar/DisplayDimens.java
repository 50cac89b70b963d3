/*
 * Holds screen-derived sizes in static fields that SetDimensions recomputes from width, height and
 * density, plus fixed ratios in DimenType read through GetDimen.
 */
package pl.renretra.mycar;

public class DisplayDimens {

	public static int Stroke;
	public static int ScreenWidth;
	public static int ScreenHeight;
	public static int TextSize;
	public static float Density;
	public static int SmallMapWidth;
	public static int SmallMapHeight;
	public static int MapHeight;
	public static int MapWidth;
	public static int LimitGraphPoint;

	/**
	 * Example with width 1080 and height 1920: MapWidth 469, MapHeight 360, SmallMapWidth 274,
	 * SmallMapHeight 174, Stroke 10, TextSize 54, LimitGraphPoint 11.
	 */
	public static void SetDimensions(int width, int height, float density)
	{
		DisplayDimens.ScreenHeight = height;
		DisplayDimens.ScreenWidth = width;
		DisplayDimens.Density = density;
		MapWidth = (int)( ScreenWidth/2.3);
		MapHeight =  ScreenWidth/3;
		SmallMapWidth = ScreenHeight / 7;
		SmallMapHeight = ScreenHeight / 11;
		Stroke = ScreenWidth/100;
		TextSize = ScreenWidth/20;
		LimitGraphPoint = ScreenWidth/95;
	}

	/**
	 * Each value is computed once, when the enum is first used, from the static fields at that
	 * moment. SetDimensions must run before first use, and later calls do not change these values.
	 */
	public enum DimenType
	{
		ListviewItemHeight(ScreenHeight / 10),
		ListviewItemImageH(ScreenHeight / 11),
		ListviewItemImageW(ScreenHeight / 7),
		Stroke(ScreenWidth/70),
		TextSize(ScreenWidth/50),
		LimitsGraphLine(ScreenWidth/160),
		LimitsGraphLimitLine(ScreenWidth/480),
		ParameterGraphLine(ScreenWidth/240),
		ParameterGraphPoint(ScreenWidth/240),
		Graphtext(ScreenWidth/28)
		;
		
		
		public int Value = 0;
		
		DimenType(int Value)
		{
			this.Value = Value;
		}
	}

	public static int GetDimen(DimenType dimenName)
	{
		return dimenName.Value;
	}
	
	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating: 4 dp at density 2.625 gives
	 * 10.5 + 0.5 = 11.
	 */
	public int dpToPx(int dp) {
	    return (int) (dp * Density + 0.5);
	}
	
}
