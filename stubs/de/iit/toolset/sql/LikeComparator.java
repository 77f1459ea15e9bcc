// Stand-in for the maker's toolset, which can't be had: SQL LIKE matching,
// '%' any run, '_' one character, the escape character makes the next one literal.
package de.iit.toolset.sql;

public class LikeComparator
{
  public static boolean compare(String value, String pattern, char escape)
  {
    return match(value, 0, pattern, 0, escape);
  }

  static boolean match(String value, int i, String pattern, int j, char escape)
  {
    while (j < pattern.length())
    {
      char c = pattern.charAt(j++);
      if (c == '%')
      {
        for (int k = i; k <= value.length(); k++)
        {
          if (match(value, k, pattern, j, escape))
            return true;
        }
        return false;
      }
      if (i == value.length())
        return false;
      if (c == escape && j < pattern.length())
        c = pattern.charAt(j++);
      else if (c == '_')
        c = value.charAt(i);
      if (value.charAt(i++) != c)
        return false;
    }
    return i == value.length();
  }
}
