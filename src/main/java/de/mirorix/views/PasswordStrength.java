/*
 * PasswordStrength turns a password into one of six fixed strength grades. Each grade carries a
 * string resource, a display color and a level from 0 to 5. fromPassword computes a numeric score
 * with scorePassword and maps score ranges to the static factories. The score adds bonuses for
 * length and character variety, subtracts penalties for single-class passwords and repeats, and is
 * clamped to 0..100.
 */
package de.mirorix.views;

import android.graphics.Color;

import de.mirorix.alpregio.AmmergauerAlpen.R;

public class PasswordStrength {

  private int textResId;
  private int color;
  /**
   * Level orders the grades: 0 for unsafe, rising by one per factory up to 5 for veryGood.
   */
  private int level;

  public static PasswordStrength unsafe() {
    return new PasswordStrength(R.string.Passwort_unsicher, Color.parseColor("#cdcdcd"), 0);
  }

  public static PasswordStrength veryWeak() {
    return new PasswordStrength(R.string.Passwort_sehr_schwach, Color.parseColor("#ad0f03"), 1);
  }

  public static PasswordStrength weak() {
    return new PasswordStrength(R.string.Passwort_schwach, Color.parseColor("#ffae00"), 2);
  }

  public static PasswordStrength fair() {
    return new PasswordStrength(R.string.Passwort_maessig, Color.parseColor("#e7ea04"), 3);
  }

  public static PasswordStrength good() {
    return new PasswordStrength(R.string.Passwort_gut, Color.parseColor("#7ecd22"), 4);
  }

  public static PasswordStrength veryGood() {
    return new PasswordStrength(R.string.Passwort_sehr_gut, Color.parseColor("#2d8001"), 5);
  }

  private PasswordStrength(final int textResId, final int color, final int level) {
    this.textResId = textResId;
    this.color = color;
    this.level = level;
  }

  /**
   * The length check comes first because an empty password scores 0, which would otherwise land in
   * veryWeak; non-empty passwords fall into bands of width 20 on the clamped score, e.g. 9 gives
   * veryWeak and 45 gives fair.
   */
  public static PasswordStrength fromPassword(final String password) {
    PasswordStrength result;
    int score = scorePassword(password);
    if (password.length() == 0) {
      result = unsafe();
    } else if (score < 20) {
      result = veryWeak();
    } else if (score < 40) {
      result = weak();
    } else if (score < 60) {
      result = fair();
    } else if (score < 80) {
      result = good();
    } else {
      result = veryGood();
    }
    return result;
  }

  public int getTextResId() { return textResId; }
  public int getColor() { return color; }
  public int getLevel() { return level; }

  /**
   * Starts at 4 points per character, adds bonuses for mixed case, digits, symbols and inner
   * digits or symbols, then subtracts penalties. For "abc": 12, no bonuses because all three are
   * lowercase, minus 3 for letters only, giving 9.
   */
  private static int scorePassword(final String password) {
    int score = 0;
    if (password == null || password.length() == 0) {
      return score;
    }
    int length = password.length();
    int lowercaseCharacters = 0;
    int uppercaseCharacters = 0;
    int numbers = 0;
    int symbols = 0;
    int middleChars = 0;
    int repeatChars = 0;
    int repeatSum = 0;
    int consecutiveUppercase = 0;
    int consecutiveLowercase = 0;
    int consecutiveNumbers = 0;

    // Points: Letters
    score += (length * 4);
    String letter;
    String uppercase = "";
    String lowercase = "";
    String number= "";

    // The letter classes include the German umlauts, and ß counts as lowercase; each character is
    // tested against them with a one-character substring.
    String uppercase_letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00dc";
    String lowercase_letters = "abcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00fc\u00df";
    String digits = "0123456789";
    // Matches one character that is not an ASCII letter, digit or underscore, so a letter outside
    // the two lists above (such as é) counts as a symbol; an underscore falls into no class and
    // only adds length points.
    String symbols_chars = "[^a-zA-Z0-9_]";

    for (int i = 0; i < length; i++) {
      letter = password.substring(i, i + 1);
      if (uppercase_letters.contains(letter)) {
        // Points: Uppercase Count
        uppercaseCharacters += 1;
        // Points: Consecutive Uppercase Count
        if (uppercase.length() > 0 && uppercase.equals(letter)) {
          consecutiveUppercase += 1;
        }
        uppercase = letter;
      }
      // Points: Lowercase Count
      else if (lowercase_letters.contains(letter)) {
        lowercaseCharacters += 1;
        // Points: Consecutive Lowercase Count
        if (lowercase.length() > 0 && lowercase.equals(letter)) {
          consecutiveLowercase += 1;
        }
        lowercase = letter;
      }
      // Points: Numbers Count
      else if (digits.contains(letter)) {
        // Points: Middle Characters
        if (i > 0 && i < (length - 1)) {
          middleChars += 1;
        }
        // Points: Consecutive Numbers Count
        if (number.length() > 0 && number.equals(letter)) {
          consecutiveNumbers += 1;
        }
        number = letter;
        numbers += 1;
      }
      // Points: Symbols Count
      else if (letter.matches(symbols_chars)) {
        // Points: Middle Characters
        if (i > 0 && i < (length - 1)) {
          middleChars += 1;
        }
        symbols += 1;
      }
      // Repeat Chars
      boolean countrepeat = false;
      // Each other position holding the same character adds length divided by the distance; the
      // integer result is truncated and made positive.
      for (int j = 0; j < length; j++) {
        if (password.charAt(i) == password.charAt(j) && i != j) { // Exclude same character.
          countrepeat = true;
          repeatSum += Math.abs(length / (j - i));
        }
      }
      if (countrepeat) {
        repeatChars += 1;
        int unqChars = length - repeatChars;
        if (unqChars > 0) {
          // Both operands are ints, so the quotient is already truncated before Math.ceil. For
          // "aa": after i=0 repeatSum is 2 (2/1 with one unique char left), after i=1 it is 4, and
          // 4 is deducted.
          repeatSum = (int) Math.ceil(repeatSum / unqChars);
        } else {
          repeatSum = (int) Math.ceil(repeatSum);
        }
      }
    }
    // Points: Uppercase Letter Bonus
    if (uppercaseCharacters>0 && uppercaseCharacters < length) {
      score += ((length - uppercaseCharacters) * 2);
    }
    // Points: Lowercase Letter Bonus
    if (lowercaseCharacters>0 && lowercaseCharacters < length) {
      score += ((length - lowercaseCharacters) * 2);
    }

    // Points: Numbers Bonus
    if (numbers > 0 && numbers < length) {
      score += (numbers * 4);
    }

    // Points: Symbols Bonus
    if (symbols > 0) {
      score += (symbols * 6);
    }
    // Points: Middle Bonus
    if (middleChars > 0) {
      score += (middleChars * 2);
    }

    // A password of letters only loses one point per character; the check below does the same for
    // digits only.
    if((lowercaseCharacters > 0 || uppercaseCharacters > 0) && symbols==0 && numbers==0){ // only letters
      score -= length;
    }
    if ( lowercaseCharacters == 0 && uppercaseCharacters == 0 && symbols == 0 && numbers > 0) { 	// only digits
      score -= length;
    }
    // Point deduction for repeated characters
    if ( repeatChars > 0 ) {
      score -= repeatSum;
    }
    if (consecutiveUppercase > 0) {
      score -= (consecutiveUppercase * 2);
    }
    if (consecutiveLowercase > 0) {
      score -= (consecutiveLowercase * 2);
    }
    if (consecutiveNumbers > 0) {
      score -= (consecutiveNumbers * 2);
    }
    // Clamping keeps the score within 0..100, the range the bands in fromPassword expect.
    if (score > 100) {
      score = 100;
    } else if (score < 0) {
      score = 0;
    }
    return score;
  }
}
