/*
 * Makes sure the model files required by the current config type exist under the app's external
 * files folder, downloading any that are missing, and then announces readiness with
 * DEEPLEARNING_MODEL_PREPARED on the event bus. init builds a list of missing relative paths. If
 * the list is empty, the event is emitted at once. Otherwise a completion receiver is registered,
 * one DownloadManager request is queued per path, and each id is recorded against its path in
 * mDownloadIds. The receiver removes each successful id and, once the map is empty, emits the
 * event and unregisters itself. release unregisters the receiver and copes with it not being
 * registered.
 */
package com.evviren.viscuit.core

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.util.Log

import com.evviren.viscuit.common.ManagerInterface
import com.evviren.viscuit.common.ViscuitEvent
import com.evviren.viscuit.common.ViscuitEventBus
import com.evviren.viscuit.config.ViscuitConfig
import com.evviren.viscuit.config.ViscuitModule
import com.evviren.viscuit.util.LogUtil

import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ModelManager(private val context: Context,
                   private val coroutineScope: CoroutineScope) : ManagerInterface {
    /**
     * Assigned in enqueueDownload and checkDownloadManagerPendingUri; the receiver reads it, and
     * it only handles ids that enqueueDownload has recorded, after this was set.
     */
    private lateinit var mDownloadManager: DownloadManager
    /**
     * DownloadManager id to relative model path for the current batch; only successful ids are
     * removed, so an empty map means every tracked download succeeded.
     */
    var mDownloadIds = mutableMapOf<Long, String>()

    companion object {
        // Each relative model path is appended, e.g. "wav2vec2/a.pt" becomes SERVER_URL +
        // "/wav2vec2/a.pt".
        private const val SERVER_URL = "https://models.example/model"
    }

    /**
     * Both branches end in DEEPLEARNING_MODEL_PREPARED: immediately when nothing is missing, or
     * later from the receiver after the last queued download succeeds.
     */
    override fun init() {
        LogUtil.d("init")
        val missingModels = getMissingModelList()
        if (missingModels.isNotEmpty()) {
            enqueueDownload(missingModels)
        } else {
            modelLoaded()
        }
    }

    override fun start() {
        LogUtil.d("start")
    }

    override fun release() {
        LogUtil.d("release")
        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered (no models were missing) or deleteReceiver already removed it, hence the
        // catch.
        try {
            context.unregisterReceiver(downloadCompleteReceiver)
        } catch (e: IllegalArgumentException) {
            LogUtil.d("DownloadCompleteReceiver is not registered")
        }
    }

    /**
     * Returns the id of a STATUS_PENDING download whose URI string equals uriString, or -1 when
     * none matches or the query gives no cursor; if several match, the last row read wins. Running
     * or paused downloads are not matched.
     */
    private fun checkDownloadManagerPendingUri(uriString: String): Long {
        var downloadedId = -1L
        mDownloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val query = DownloadManager.Query()
        query.setFilterByStatus(DownloadManager.STATUS_PENDING)
        val cursor = mDownloadManager.query(query)

        cursor?.let {
            val uriColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI)

            // A missing URI column skips the scan, so -1 is returned.
            if (uriColumnIndex != -1) {
                while (cursor.moveToNext()) {
                    val uri = cursor.getString(uriColumnIndex)
                    if (uri == uriString) {
                        LogUtil.d("Already exist Uri : $uri")

                        // Reads the ID column of the matching row, not the URI column.
                        val idColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID)
                        val uriColumnID = cursor.getLong(idColumnIndex)
                        LogUtil.d("Uri Column ID : $uriColumnID")

                        downloadedId = uriColumnID
                    }
                }
            }
            cursor.close()
        } ?: run {
            LogUtil.d("No pending downloads found.")
        }

        return downloadedId
    }

    private fun modelLoaded() {
        // The event is emitted asynchronously on the given scope, so callers return before
        // listeners see it.
        coroutineScope.launch {
            ViscuitEventBus.get().emitEvent(ViscuitEvent.DEEPLEARNING_MODEL_PREPARED)
        }
    }

    private fun enqueueDownload(missingModels: List<String>) {
        mDownloadManager =
            context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val downloadCompleteFilter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Registered before any enqueue so that a completion broadcast for these requests reaches
        // the receiver.
        context.registerReceiver(downloadCompleteReceiver, downloadCompleteFilter)

        val externalDirPath = context.getExternalFilesDir(null)?.absolutePath
        for (modelPath in missingModels) {
            // e.g. modelPath "ner_models/m.bin" gives "<externalDir>/ner_models/m.bin"; the parent
            // folder is created so the destination can be written.
            val outputModelPath = "$externalDirPath/$modelPath"
            val outputModelFile = File(outputModelPath)
            if (!outputModelFile.parentFile.exists()) {
                outputModelFile.parentFile?.mkdirs()
            }

            val downloadUri = Uri.parse("$SERVER_URL/$modelPath")
            val request =
                DownloadManager.Request(downloadUri).apply {
                    setTitle("$modelPath downloading")
                    setDestinationUri(Uri.fromFile(outputModelFile))
                }

            // Reusing a pending download with the same URI avoids queueing a duplicate; its id is
            // still tracked below.
            var downloadQueueId = checkDownloadManagerPendingUri(downloadUri.toString())
            if (downloadQueueId == -1L) {
                downloadQueueId =
                    mDownloadManager.enqueue(request)
            }

            LogUtil.d("Enqueue downloadQueueId [$downloadQueueId] for Uri : $downloadUri")
            mDownloadIds.put(downloadQueueId, modelPath)
        }
    }

    /**
     * Builds "<folder>/<modelName>" paths for models absent on disk. ASR, NER, TTS and vocoder are
     * skipped when their name is blank. TTS and vocoder are checked only when the TTS type is
     * "TTS_EMBEDDED", and both go under tts_models.
     */
    private fun getMissingModelList(): List<String> {
        val missingModels: MutableList<String> = mutableListOf()
        val viscuitConfigType = ViscuitModule.getViscuitConfigType()
        val externalDirPath = context.getExternalFilesDir(null)?.absolutePath
        if (ViscuitConfig.getAsrModelName(viscuitConfigType).isNotBlank()) {
            val asrModelFilePath = Paths.get("$externalDirPath/${ViscuitConfig.ASR_MODEL_DIR}/${ViscuitConfig.getAsrModelName(viscuitConfigType)}")
            LogUtil.d("checkModelDownloaded : $asrModelFilePath [${Files.exists(asrModelFilePath)}]")
            if (!Files.exists(asrModelFilePath)) {
                missingModels.add("${ViscuitConfig.ASR_MODEL_DIR}/${ViscuitConfig.getAsrModelName(viscuitConfigType)}")
            }
        }
        // Unlike the other models, classification has no blank-name check and is always looked up.
        val classificationModelFilePath = Paths.get("$externalDirPath/${ViscuitConfig.NLP_CLASSIFICATION_MODEL_DIR}/${ViscuitConfig.getClassificationModelName(viscuitConfigType)}")
        LogUtil.d("checkModelDownloaded : $classificationModelFilePath [${Files.exists(classificationModelFilePath)}]")
        if (!Files.exists(classificationModelFilePath)) {
            missingModels.add("${ViscuitConfig.NLP_CLASSIFICATION_MODEL_DIR}/${ViscuitConfig.getClassificationModelName(viscuitConfigType)}")
        }

        if (ViscuitConfig.getNerModelName(viscuitConfigType).isNotBlank()) {
            val nerModelFilePath = Paths.get("$externalDirPath/${ViscuitConfig.NLP_NER_MODEL_DIR}/${ViscuitConfig.getNerModelName(viscuitConfigType)}")
            LogUtil.d("checkModelDownloaded : $nerModelFilePath [${Files.exists(nerModelFilePath)}]")
            if (!Files.exists(nerModelFilePath)) {
                missingModels.add("${ViscuitConfig.NLP_NER_MODEL_DIR}/${ViscuitConfig.getNerModelName(viscuitConfigType)}")
            }
        }

        if (ViscuitConfig.getTtsType(viscuitConfigType) == ViscuitConfig.TTS_EMBEDDED) {
            if (ViscuitConfig.getTtsModelName(viscuitConfigType).isNotBlank()) {
                val ttsModelFilePath = Paths.get("$externalDirPath/${ViscuitConfig.TTS_MODEL_DIR}/${ViscuitConfig.getTtsModelName(viscuitConfigType)}")
                LogUtil.d("checkModelDownloaded : $ttsModelFilePath [${Files.exists(ttsModelFilePath)}]")
                if (!Files.exists(ttsModelFilePath)) {
                    missingModels.add("${ViscuitConfig.TTS_MODEL_DIR}/${ViscuitConfig.getTtsModelName(viscuitConfigType)}")
                }
            }
            if (ViscuitConfig.getVocoderModelName(viscuitConfigType).isNotBlank()) {
                val vocoderModelFilePath = Paths.get("$externalDirPath/${ViscuitConfig.TTS_MODEL_DIR}/${ViscuitConfig.getVocoderModelName(viscuitConfigType)}")
                LogUtil.d("checkModelDownloaded : $vocoderModelFilePath [${Files.exists(vocoderModelFilePath)}]")
                if (!Files.exists(vocoderModelFilePath)) {
                    missingModels.add("${ViscuitConfig.TTS_MODEL_DIR}/${ViscuitConfig.getVocoderModelName(viscuitConfigType)}")
                }
            }
        }

        return missingModels
    }

    /**
     * Handles ACTION_DOWNLOAD_COMPLETE broadcasts and ignores ids not in mDownloadIds, including
     * the -1 default for a missing extra.
     */
    private val downloadCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            Log.d("main", "received Action = ${intent?.action} of $id")
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent?.action) {
                id?.also {
                    if (mDownloadIds.containsKey(it)) {
                        val query = DownloadManager.Query().apply {
                            setFilterById(it)
                        }
                        val cursor = mDownloadManager.query(query)
                        // The query filters by a single id, so the first row is that download's
                        // status row; a cancelled or removed download has none.
                        if (!cursor.moveToFirst()) {
                            cursor.close()
                            return
                        }
                        val status = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                        val failedReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                        if (cursor.getInt(status) == DownloadManager.STATUS_SUCCESSFUL) {
                            Log.d("main", "Download Successful")
                            mDownloadIds.remove(it)
                            // Only the success of the last tracked download triggers readiness and
                            // unregistration.
                            if (mDownloadIds.isEmpty()) {
                                modelLoaded()
                                deleteReceiver()
                            }
                        } else {
                            Log.d(
                                "main",
                                "Download Failed, failed status : ${cursor.getInt(status)}, failed reason : ${cursor.getInt(failedReason)}"
                            )
                            // containsKey was checked above, so the lookup is non-null; the failed
                            // id stays in the map.
                            deleteFailedModel(mDownloadIds.get(it)!!)
                        }
                        cursor.close()
                    }
                }
            }
        }

        // Removes the failed model's file, e.g. "tts_models/v.bin", and leaves the other files in
        // its folder.
        fun deleteFailedModel(path: String) {
            // context here is ModelManager's constructor property, because onReceive's parameter
            // is not in scope in this method.
            val outputModelPath = "${context.getExternalFilesDir(null)?.absolutePath}/$path"
            val outputModelFile = File(outputModelPath)

            if (outputModelFile.exists()) {
                outputModelFile.delete()
            }
        }

        fun deleteReceiver() {
            // Unregisters through ModelManager's context; a later release then hits the caught
            // IllegalArgumentException.
            context.unregisterReceiver(this)
        }
    }
}
