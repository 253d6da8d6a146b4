/*
 * Empty package-private class with no members or behavior.
 */
package com.pelmevan.epos.file;

class FileUploadClosure {
}
