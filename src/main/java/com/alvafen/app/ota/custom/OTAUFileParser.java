package com.alvafen.app.ota.custom;

import java.util.List;

/**
 * OTAU File parser
 * Used to separate files into packages
 */
public interface OTAUFileParser {

    /**
     * Returns the file's contents as ordered packages, ready for upload.
     */
    List<OTAUPackage> parse();
}
