/*
 * Subclasses FileProvider without changes, so it behaves exactly like FileProvider.
 */
package eu.taldevo.planctown

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
