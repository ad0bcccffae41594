/*
 * Holds a script's exit code together with its output lines.
 */
package com.dortedex.aam.admin.util;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ScriptResult {
    private int exitCode;
    private List<String> output;
}
