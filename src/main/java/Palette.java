/**
 * Colour and tuning tables of the mini-games. Dispatcher command 50 fills them from
 * "/gameconstants"; the aliases colors, baseColors and altColors are set there too.
 */
final class Palette
{
  /**
   * These stay null until assigned, so read them only after loading.
   */
  static int[] colors, baseColors, altColors, boxColors, enemyColors;
  static int[] startValues, pairValues, speedValues, delayValues, rangeValues, stepValues, bonusValues;
  static int[][] gradientColors;
}
