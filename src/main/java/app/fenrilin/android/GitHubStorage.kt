package app.fenrilin.android

import java.io.File

/** GitHub through the shared [GitHub] client. The content id is git's blob SHA on
 *  both sides, so the local side is computed with [GitHub.gitBlobSha]. */
class GitHubStorage(
    private val gh: GitHub,
    private val owner: String,
) : Storage {
    override val name = "GitHub"
    /**
     * 95 × 1024 × 1024 = 99,614,720 bytes, a ceiling under GitHub's per-file limit.
     */
    override val maxFileBytes = 99_614_720L // 95 MiB

    // The blob sha serves as both the content id and the revision to replace.
    override fun fileInfo(path: String): RemoteFile? =
        gh.fileSha(owner, path)?.let { RemoteFile(contentId = it, revision = it) }

    /**
     * Hashing the local file the same way git does lets an equal id mean identical content without
     * downloading.
     */
    override fun localContentId(file: File): String = GitHub.gitBlobSha(file)

    override fun putFile(path: String, message: String, file: File, replacingRevision: String?) =
        gh.putFile(owner, path, message, file, replacingRevision)

    override fun downloadFile(path: String, dest: File) = gh.downloadFile(owner, path, dest)

    override fun listFiles(): Map<String, String> = gh.listFiles(owner)

    override fun deleteFile(path: String, message: String, revision: String) =
        gh.deleteFile(owner, path, message, revision)
}
