package com.dortedex.aam.admin.listener;

import java.nio.file.Path;
import java.util.List;

/**
 * The paths of a file system event and when it was seen (milliseconds since the epoch). A rename
 * carries the old path and then the new one, every other event one path.
 */
public record EventData(List<Path> path, Long timestamp) {
}
