/*
 * Stand-in of the host platform's formula engine: the variables a formula reads are its names
 * that are not function calls (a name followed by "(") and not inside quotes.
 */
package kd.bos.formula;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormulaEngine {

    private static final Pattern NAME = Pattern.compile("\"[^\"]*\"|'[^']*'|([A-Za-z_][A-Za-z0-9_.]*)(\\s*\\()?");

    public static String[] extractVariables(String formula) {
        Set<String> names = new LinkedHashSet<>();
        Matcher matcher = NAME.matcher(formula);
        while (matcher.find()) {
            if (matcher.group(1) != null && matcher.group(2) == null) {
                names.add(matcher.group(1));
            }
        }
        return names.toArray(new String[0]);
    }
}
