/*
 * Drives one course session for an NRoomView: it loads a lesson, runs it through a main
 * CourseEngine, and reacts to that engine's callbacks for ready actions, scene progress and
 * completion. Interactive answers from speech, match, circle and word-choice games are judged by
 * calling functions in a JsEngine. A judged result that carries its own timeline is played by a
 * short-lived CourseEngine kept in engineMap, and that engine finishes the calling action when it
 * ends. Score, star count, per-scene play counts and a cached "progress|stars|score|startTime"
 * string are shared state updated as scenes advance, and most reports go to AppSettings.api only
 * outside review mode. loadLesson must run before switchScene or restartAt, since both need the
 * engines it creates; onStop releases them.
 */
package com.dratavia.abc.nroom

import android.content.Intent
import android.os.Build
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.core.BasePresenter
import com.dratavia.abc.audio.AudioPlayer2
import com.dratavia.abc.bean.AnswerHit
import com.dratavia.abc.bean.ExternalGame
import com.dratavia.abc.bean.SpeechCallBackBean
import com.dratavia.abc.bean.pojo.Action
import com.dratavia.abc.bean.pojo.Knowledge
import com.dratavia.abc.bean.pojo.DrataViaLesson
import com.dratavia.abc.bean.pojo.Scene
import com.dratavia.abc.action.CourseEngine
import com.dratavia.abc.action.JsEngine
import com.dratavia.abc.action.ReplayEngine
import com.dratavia.abc.action.TimelineNodeRunner
import com.dratavia.abc.extensions.addTo
import com.dratavia.abc.extensions.printIfEnabled
import com.dratavia.abc.extensions.formatTime
import com.dratavia.abc.extensions.print
import com.dratavia.abc.extensions.sendMTAEvent
import com.dratavia.abc.extensions.writeInfoToLog
import com.dratavia.abc.nroom.aview.MutiMatchGameWithDone
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.abc.utils.MediaUploader
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.module.basic.application.BaseApplication
import com.tencent.bugly.crashreport.CrashReport
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

class CoursePresenter(
  view: NRoomView,
  jsonUrl: String,
  private val courseId: String,
  private val userTag: String?,
  private val isReview: Boolean
) :
  BasePresenter<NRoomView>(view), CourseEngine.Listener {

  /**
   * Preference key for the resume cache, separate per user, course and review flag. The value
   * written under it is "progress|starCount|viewScore|startTime", or "0|0|0|0" once the lesson
   * completes.
   */
  private val cacheKey = "${AppSession.getDrataviaId()}_cp_${courseId}_$isReview"

  private var lesson: DrataViaLesson? = null

  /**
   * Zero-based index of the current scene; onProgress sets it to progress - 1 and switchScene to
   * the clamped index.
   */
  private var sceneIndex: Int = 0

  /**
   * Stars available so far: each ready action adds its starSubject, and switchScene or review mode
   * resets the total.
   */
  private var starCount: Int = 0

  /**
   * Set from outside and only forwarded in the situation report.
   */
  private var replayCount: Int = 0

  /**
   * Course points, seeded from the encourage-init response in switchScene and raised by
   * reportGameResult.
   */
  private var score: Int = 0

  /**
   * Start of the current study run from currentTimeMillis; switchScene overwrites it, and most
   * requests send it divided by 1000.
   */
  private var startTime: Long = System.currentTimeMillis();

  /**
   * Set by onFinished or by the forced finish in isFinished, and checked there so lessonFinish is
   * not sent twice.
   */
  private var finished = false;

  private var preloaded = false

  private var jsEngine: JsEngine? = null

  /**
   * Only created when screen recording is enabled, so every speechEngine?. call does nothing
   * otherwise, and also after onStop clears it.
   */
  private var speechEngine: ReplayEngine? = null

  val replayEngine: ReplayEngine? get() = speechEngine

  val roomView: NRoomView? get() = view

  private var courseEngine: CourseEngine? = null

  /**
   * Creation time of this presenter; unlike startTime it never changes, and the situation report
   * sends it divided by 1000.
   */
  private val createTime: Long = System.currentTimeMillis()

  /**
   * Sub-engines that play timelines returned by judge functions or carried by actions, keyed by
   * name; clearEngines releases and empties them.
   */
  private val engineMap = HashMap<String, CourseEngine>()

  /**
   * Play counts keyed by actionType plus an id, raised by judgeGame(String) and cleared at each
   * onProgress, so retry counts are per scene.
   */
  private val gamePlayCounts = HashMap<String, Int>()

  /**
   * sceneIndexAfter of the last external web game shown; markCurrentReady, isCurrentReady and
   * replayPrevious find the game by it.
   */
  private var lastGameScene = ""

  /**
   * Ends the main course timeline. Outside review it uploads the speech engine's data for the last
   * scene, index sceneList.size - 1, but only when the query returns JSON other than the text
   * "null", and resets the resume cache so the next visit starts over.
   */
  override fun onFinished() {
    if (!isReview) {
      //完成时发送最后一个场景的数据
      speechEngine?.queryScene { json, _ ->
        com.orhanobut.logger.Logger.i("学习内容完成发送scene数据：$json")
        if (json != null && json != "null") {
          val scene = AppSession.getGson().fromJson(json, Scene::class.java)
          scene.pageCost = view?.getElapsedTime()?.toFloat()
          view?.uploadSceneReport(AppSession.getGson().toJson(scene), lesson?.sceneList?.size!! - 1, getStartTime())
        }
      }
      PreferenceHelper.putString(cacheKey, "0|0|0|0")
    }
    // Set before the view is told, so a later isFinished call returns false without sending
    // another finish.
    finished = true
    if (!isReview) {
      view?.onLessonFinished(courseId)
    } else {
      com.orhanobut.logger.Logger.i("学习内容完啦")
      view?.hideWebBackButton()
    }
  }

  /**
   * Sends the "end" situation with mute 1 only if the lesson completed; it runs before the engines
   * are released and speechEngine is cleared.
   */
  override fun onStop() {
    switchSceneReport(true, finished)
    clearEngines()

    // Duration is measured from startTime, so after a resume it covers only the time since
    // switchScene last set it.
    BaseApplication.context.sendMTAEvent(
      "course_finished",
      "course_finished_courseID" to courseId,
      "course_finished_userID" to AppSession.getDrataviaId().toString(),
      "course_finished_score" to score.toString(),
      "course_finished_status" to if (finished) "1" else "0",
      "course_finished_duration" to (System.currentTimeMillis() - startTime).toString()
    )
    super.onStop()

    //stop background things
    jsEngine?.release()
    courseEngine?.release()

    speechEngine = null
  }

  init {
    if (AppSettings.screenRecordEnabled)
      speechEngine = ReplayEngine.getInstance()
    // The template request keeps only responses with code 200, so any other reply leaves
    // currentTemplate null and a later presenter asks again.
    if (AppSettings.currentTemplate == null) {
      val disposable = AppSettings.api.getTemplateInfo("88")
        .subscribeOn(Schedulers.io())
        .filter { it.code == 200 }
        .subscribe(
          { AppSettings.currentTemplate = it },
          { it.printStackTrace() })
      disposable.addTo(disposables)
    }
  }

  /**
   * Stars accumulate across actions until switchScene resets them; the running total goes into the
   * resume cache and scene reports.
   */
  override fun onActionReady(actionEngine: TimelineNodeRunner, action: Action) {
    starCount += action.starSubject ?: 0

    view?.onActionReady(actionEngine, action)
  }

  /**
   * progress is a one-based scene number here: sceneIndex becomes progress - 1, and progress 0
   * skips the scene lookups. Play counts reset first so retries are counted per scene.
   */
  override fun onProgress(progress: Int, sum: Int) {
    gamePlayCounts.clear()
    sceneIndex = progress - 1
    // Matches the next-to-last scene number: with 10 scenes, progress 9 sends the end situation
    // report and asks the server to generate the report.
    if (lesson != null && progress == lesson!!.sceneList.size - 1) {
      switchSceneReport(true, true)
      val disposable = AppSettings.api
        .genReport(courseId, (startTime / 1000).toString(), score)
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .subscribe(
          {

          },
          {
          })
      disposable.addTo(disposables)
    }
    // For progress 3 this uses sceneList[2]; the video is that scene's m3u8Url, else its first
    // studentVideo, else an empty string.
    val lessonScene = if (progress > 0) lesson?.sceneList?.get(sceneIndex) else null
    val video = if (progress > 0) lessonScene?.run { m3u8Url ?: studentVideo?.get(0) } ?: "" else ""

    view?.showPage(lessonScene?.pageInfo)
    view?.setCurrentScene("$progress/$sum", video, progress)

    // Written on every progress so loadLesson can offer to resume from this scene, e.g.
    // "4|6|20|<startTime>".
    PreferenceHelper.putString(cacheKey, "$progress|$starCount|${view?.getScore() ?: 0}|$startTime")

    if (!isReview) {

      "$courseId 学习进度：$progress/$sum".writeInfoToLog()
      // A game whose sceneIndexAfter equals progress opens as a web page with a time query
      // appended, using "&" if the URL already has "?". Otherwise a game after the previous scene
      // that has a URL and is not marked shown pauses the main engine and opens the local game
      // view, and useMock then suppresses the scene upload below. Low-end devices skip both.
      var useMock = false
      lesson?.run {
        otherInfo?.external_games?.run {
          if (isNotEmpty()) {
            if (view?.isLowEnd() != true) {
              val game: ExternalGame? =
                firstOrNull { it.sceneIndexAfter == progress.toString() }
              if (game != null) {
                // Remembered so that at the next progress the same game is found as game2, and
                // markCurrentReady and replayPrevious can flag it.
                lastGameScene = game.sceneIndexAfter ?: ""
                view?.showWebGame(
                  game.url.let {
                    if (it.contains("?")) "$it&time=${System.currentTimeMillis()}"
                    else "$it?time=${System.currentTimeMillis()}"
                  }
                )
              } else {
                val game2: ExternalGame? =
                  firstOrNull { it.sceneIndexAfter == (progress - 1).toString() }
                if (game2?.url != null && !(game2.hasShow)) { //是否已经播放过
                  useMock = true
                } else return@run
                if (useMock) {
                  pauseCourseEngine()
                  view?.showGame(game2!!.isReady)
                }
              }
            }
          }
        }
      }

      if (progress > 0) {
        // Reports the scene just left, sceneList[progress - 1], with its recording URL and star
        // counts; the upload is skipped when useMock is set.
        lesson?.sceneList?.get(progress - 1)?.let { scene ->

          scene.m3u8Url = MediaUploader.buildM3u8Url(progress, courseId, startTime)

          scene.starSubjectCount = starCount
          scene.currentStarCount = view?.getScore() ?: 0
          val pageCost = view?.getElapsedTime()
          speechEngine?.queryScene { json, cost -> SceneReportAction(pageCost, scene, this, progress, kotlin.jvm.internal.Ref.BooleanRef().also { it.element = useMock })(json, cost)
            scene.pageCost = pageCost?.toFloat()
            if (!useMock) {
              view?.uploadSceneReport(AppSession.getGson().toJson(scene), progress - 1, startTime)
            }
          }
        }
      }
      // Recording starts for every progress outside review, progress 0 included.
      view?.startSceneRecording(progress, courseId, useMock)
    } else {
      // In review the star counts come from the values stored on the scene instead of being
      // accumulated.
      starCount = lessonScene?.starSubjectCount ?: 0
      view?.showStarCount(lessonScene?.currentStarCount ?: 0)
    }
  }

  fun getCourseId(): String {
    return courseId
  }

  fun getStartTime(): Long {
    return startTime
  }

  fun getBeginTime(): Long {
    return createTime
  }

  fun getLesson(): DrataViaLesson? {
    return lesson
  }

  /**
   * Returned unsubscribed, so the caller subscribes; unlike isFinished it neither sets finished
   * nor clears the cache.
   */
  fun reportLessonProgress(): Observable<Any>? {
    return AppSettings.api.lessonFinish(
      courseId,
      view?.getScore() ?: 0,
      startTime / 1000,
      userTag ?: "",
      score
    ).subscribeOn(Schedulers.io())
  }

  fun getSceneIndex(): Int {
    return sceneIndex
  }

  /**
   * Returns the accumulated star count.
   */
  fun getActionIndex(): Int {
    return starCount
  }

  /**
   * Creates the JsEngine from the course's Interaction_Info.mdl file and the main CourseEngine,
   * then picks the starting scene; review mode always starts at scene 0.
   */
  fun loadLesson(lesson: DrataViaLesson) {
    view?.showLesson(lesson)
    jsEngine = JsEngine("${StorageUtils.getCourseSubPath(courseId)}Interaction_Info.mdl")
    if (lesson.subjectCount != null) {
      jsEngine?.executeVoid("setSubjectCount", lesson.subjectCount!!)
    }
    this.lesson = lesson
    view?.showPage(null)
    view?.setCurrentScene("1/${lesson.sceneList.size}", null)
    view?.showLessonDetail(lesson)
    courseEngine = CourseEngine("course", lesson, this)
    if (isReview) {
      this.switchScene(0)
    } else {
      var index = 0
      val cache = PreferenceHelper.getString(cacheKey)
      if (cache?.isNotEmpty() == true) {
        // The first cached field is the saved progress, and a mode of 2 or more overrides it with
        // the mode value. Example: cache "5|12|30|..." gives index 5, so the resume dialog is
        // shown; "0|0|0|0" or "1|..." starts at scene 0 and reports the start.
        index = cache.split("|")[0].toInt()
      }
      if (AppSession.getMode() - 1 > 0)
        index = AppSession.getMode()

      if (index > 1)
        view?.showResumeDialog(cache, index)
      else this.switchScene(0, toReport = true)
    }
  }

  /**
   * Seeks the main engine to a zero-based scene and resets startTime and starCount for the run.
   * Does nothing before loadLesson or for a negative index; an index past the last scene falls
   * back to 0, e.g. 12 in a 10-scene lesson starts at scene 0.
   */
  fun switchScene(
    sceneIndex: Int,
    startTime: Long = System.currentTimeMillis(),
    starCount: Int = 0,
    toReport: Boolean = false
  ) {
    if (courseEngine != null && sceneIndex >= 0) {
      val index = if (sceneIndex <= (lesson?.sceneList?.size ?: 1) - 1) sceneIndex else 0

      this.startTime = startTime
      this.starCount = starCount
      this.sceneIndex = index

      // toReport marks a fresh start: it sends the "begin" situation and, outside review,
      // startLesson.
      if (toReport)
        switchSceneReport(false)
      if (!isReview && toReport) {
        "${AppSession.getDrataviaId()} 开始学习 $courseId $sceneIndex $startTime".writeInfoToLog()
        val disposable = AppSettings.api
          .startLesson(courseId, startTime / 1000)
          .subscribeOn(Schedulers.io())
          .observeOn(Schedulers.io())
          .subscribe(
            {
            },
            {

            })
        disposable.addTo(disposables)
      }

      // Outside review the seek waits for the encourage-init reply, on success or error, so the
      // score is loaded before the scene plays; a negative integral shows as 0. The request sends
      // the one-based scene number.
      if (!isReview) {
        AppSettings.api
          .getEncourageInit(courseId, startTime / 1000, this.sceneIndex + 1)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe({
            if (it.code == 200) {
              score = it.data?.integrals ?: 0
              if (score < 0) {
                score = 0
              }
              view?.showRoomScore(score)
              it.data?.medalInfos?.run { view?.showNewMedals(this) }
            }
            AppSession.getGson().toJson(it).print("CourseEncourage")
            view?.hideLoading()
            courseEngine?.seekToScene(index)
          }, {
            it.printStackTrace()
            it.localizedMessage.toString().print("CourseEncourage")
            view?.hideLoading()
            courseEngine?.seekToScene(index)
          })
      } else {
        view?.hideLoading()
        courseEngine?.seekToScene(index)
      }
    }
  }

  fun pauseCourseEngine() {
    courseEngine?.pause()
  }

  fun stopSpeech() {
    speechEngine?.cleanScene()
  }

  /**
   * Plays the action's own timeline as a one-scene lesson under the key action.actionID; judgeGame
   * finishes the action when that timeline ends.
   */
  fun judgeAsrAction(actionEngine: TimelineNodeRunner, action: Action) {
    val lesson = DrataViaLesson().apply {
      sceneList = Scene().apply {
        sceneIndex = "_fake_for_ASR"
        timeline = action.detail.timeline
      }.let { scene ->
        arrayOf(scene).asList()
      }
      sceneCount = 1
    }
    judgeGame(actionEngine, action, lesson, action.actionID, "${action.jsonPath}")
  }

  /**
   * Judges one speech recognition callback. The JSON must hold content, isFinished, wx_session_id,
   * sendTime and path, plus errorCode and wechatCost (and from, for a final result) read by
   * sendAsrRecord; getString and getInt throw when a key is missing. answer2 is the expected
   * answer when not empty.
   */
  fun startEvaluate(
    actionEngine: TimelineNodeRunner,
    s: JSONObject,
    action: Action,
    questionId: Int,
    subject: Int,
    finish: () -> Unit
  ) {
    val content = s.getString("content")
    val isFinished = s.getInt("isFinished") == 1
    val wxSessionId = s.getString("wx_session_id")
    val sendTime = s.getLong("sendTime")
    val wavPath = s.getString("path")
    val answer = if (action.detail.answer2.isNullOrEmpty()) action.detail.answer else action.detail.answer2
    // In debug builds the judge inputs are posted to crash reporting as a caught exception.
    if (AppSession.isDebug()) {
      CrashReport.postCatchedException(
        Throwable("${action.detail.judgeFunction} - ${action.detail.fatherID} - $content - $isFinished - $sendTime - $answer")
      )
    }
    jsEngine?.requestCallback(
      action.detail.judgeFunction,
      arrayOf(
        action.detail.fatherID,
        content,
        answer,
        action.detail.retryTimes,
        if (isFinished) 1 else 0,
        questionId,
        subject
      )
    ) { result, cost ->
      if (result == null) {
        // A null result from the judge function finishes the action with nothing reported.
        actionEngine.finishAction(action)
        return@requestCallback
      }
      val scene = AppSession.getGson().fromJson(result, Scene::class.java)
      val isPhonics = action.detail.isPhonics == "1"
      if (scene != null) {
        // Every judged result, partial or final, is recorded; only a final one goes on to
        // feedback, the answer report and the audio upload.
        sendAsrRecord(s, scene, action, cost, action.detail.retryTimes, isPhonics, sendTime)
      }
      printIfEnabled(AppSession.isDebug(), "=========\n语音识别结果:\n$result\n 是否结束：$isFinished \n=========\n")
      if (isFinished) {
        val path = String(action.jsonPath.toCharArray())
        // Registers the result with the replay engine; the callback's index builds the node path,
        // e.g. "<path>.detail.timeline.nodes[0].actions[0]". With recording disabled the callback
        // runs at once with "0".
        addBatchRequest(
          "MicroView",
          listOf("ASR_REPLAY_FEEDBACK"),
          listOf(result),
          0.0,
          path,
          "asr"
        ) { index, _ ->
          if (scene.timeline != null) {
            val nodePath = "$path.detail.timeline.nodes[$index].actions[0]"
            val lesson = DrataViaLesson()
            scene.sceneIndex = "_fake_for_ASR_Judge_return"
            lesson.sceneList = arrayOf(scene).asList()
            lesson.sceneCount = 1
            judgeGame(actionEngine, action, lesson, scene.sceneIndex, nodePath)
          } else {
            actionEngine.finishAction(action)
          }
        }
        // finish runs right after the batch is registered, without waiting for any feedback
        // timeline to end.
        finish()
        if (scene != null) {
          reportAnswer(action, scene.type, scene.resultInfo?.score ?: 0F, action.actionID, action.knowledge)
          view?.uploadRecordResult(
            wavPath,
            scene.resultInfo?.score ?: 0F,
            content,
            answer,
            if (isPhonics) "uigs_t" else wxSessionId,
            true,
            isPhonics,
            sendTime,
            false,
            null
          )
        }
      }
    }
  }

  /**
   * Outside review, sends one answer record with the knowledge list wrapped as
   * {"knowledge":[...]}. For actionType "ASRandJudge_" the retry key uses fatherID, so
   * sub-questions of one parent share a count, e.g. "ASRandJudge_f1"; other types use actionType +
   * actionID. A missing key counts as 0.
   */
  fun reportAnswer(
    action: Action,
    result: String?,
    score: Float,
    actionId: String,
    knowledge: List<Knowledge>,
    asrAnswer: String = "",
    correctTimes: Long = 0,
    answerSoundUrl: String = ""
  ) {
    if (!isReview) {
      val reportStr = "{\"knowledge\":${AppSession.getGson().toJson(knowledge)}}"
      val knowledge1 =
        RequestBody.create(MediaType.parse("application/json; charset=utf-8"), reportStr)

      val retryTimes =
        gamePlayCounts[action.actionType +
            (if (action.actionType == "ASRandJudge_") action.detail.fatherID else action.actionID)] ?: 0

      val disposable = AppSettings.api
        .sendReportRecord(
          courseId,
          action.actionType,
          result ?: "",
          score,
          actionId,
          startTime / 1000,
          sceneIndex,
          retryTimes,
          asrAnswer,
          correctTimes,
          answerSoundUrl,
          knowledge1
        )
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .subscribe({
          com.orhanobut.logger.Logger.i("发送交互信息返回： $it")
        }, {

        })
      disposable.addTo(disposables)
    }
  }

  /**
   * The finish field is "0" or the JSON's "from" value, followed by scene.isFinished, e.g. from
   * "2" with "1" gives "21". Costs are divided by 1000, wechatCost fills the phonics or ASR slot
   * by isPhonics, and the trailing zeros fill timing fields that sendSpeechRecord fills from its
   * bean.
   */
  private fun sendAsrRecord(
    s: JSONObject,
    scene: Scene,
    action: Action,
    cost: Long,
    retryTimes: Int,
    isPhonics: Boolean,
    sendTime: Long
  ) {
    val answer = if (action.detail.answer2.isNullOrEmpty()) action.detail.answer else action.detail.answer2
    val isFinished = if (s.getInt("isFinished") == 0) "0${scene.isFinished}"
    else "${s.get("from")}${scene.isFinished}"
    // URLEncoder encodes the whole string, "=" included, so the body starts with "result%3D".
    val request = RequestBody.create(
      MediaType.parse("application/text; charset=utf-8"),
      URLEncoder.encode("result=" + s.getString("content"), "utf-8")
    )
    val disposable = AppSettings.api
      .reportPbAnswer(
        action.actionID,
        answer,
        action.detail.judgeFunction,
        cost / 1000F,
        courseId,
        isFinished,
        retryTimes,
        (scene.resultInfo?.score ?: 0).toString(),
        "main_course",
        formatTime(sendTime).toString(),
        if (isPhonics) "judgePhone" else "judgeASR",
        AppSession.getDeviceType(),
        if (isPhonics) 0F else s.getLong("wechatCost") / 1000F,
        view?.getScore() ?: 0,
        starCount,
        if (isPhonics) s.getLong("wechatCost") / 1000F else 0F,
        s.getString("wx_session_id"),
        s.getInt("errorCode"),
        "",
        0F,
        "",
        0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F,
        request
      )
      .subscribeOn(Schedulers.io())
      .subscribe({
      }, {
      })
    disposable.addTo(disposables)
  }

  /**
   * Reports the answer, then, unless info is "midway", awards game points after 3 seconds on the
   * main thread. The raw judge result goes to callback. With timeline links it plays in a
   * sub-engine named "common_<n>", n being the map size at insertion so earlier entries stay, and
   * finish runs when that ends; otherwise finish runs at once.
   */
  fun submitAnswer(
    action: Action,
    type: String,
    info: String,
    callback: ((String) -> Unit)?,
    retryTimes: Int,
    finish: () -> Unit
  ) {
    reportAnswer(action, type, 0F, action.actionID, action.knowledge)
    if (info != "midway") {
      val disposable = Observable.timer(3, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
        reportGameResult(action.actionID, action.actionType, "", "", retryTimes, action.detail.fatherID, type)
      }
      disposable.addTo(disposables)
    }
    jsEngine?.requestCallback(
      action.detail.judgeFunction,
      arrayOf(
        action.actionID,
        type,
        info,
        view?.getScore() ?: 0,
        starCount
      )
    ) { result, _ ->
      if (result == null) {
        finish()
        return@requestCallback
      }
      callback?.invoke(result)
      val scene = AppSession.getGson().fromJson(result, Scene::class.java)
      if (scene.timeline?.links != null) {
        val lesson = DrataViaLesson()
        scene.sceneIndex = "common"
        lesson.sceneList = arrayOf(scene).asList()
        lesson.sceneCount = 1
        engineMap["${scene.sceneIndex}_${engineMap.size}"] = CourseEngine(scene.sceneIndex, lesson, object : CourseEngine.Listener {
          override fun onActionReady(actionEngine: TimelineNodeRunner, action: Action) {
            view?.onActionReady(actionEngine, action)
          }

          override fun onFinished() {
            finish()
          }

          override fun onProgress(progress: Int, sum: Int) {

          }
        }).seekToScene(0)
      } else {
        finish()
      }
    }
  }

  /**
   * Like submitAnswer, but the game result is reported without delay and judgeValue is passed to
   * the judge. The result joins the replay batch with weight 1.0, and a timeline in it plays
   * through judgeGame under "_MatchGame_" plus its scene index; without one the action finishes
   * directly.
   */
  fun submitGameResult(
    actionEngine: TimelineNodeRunner,
    action: Action,
    type: String,
    info: String,
    judgeValue: Int,
    retryTimes: Int
  ) {
    reportAnswer(action, type, 0F, action.actionID, action.knowledge)
    reportGameResult(action.actionID, action.actionType, "", "", retryTimes, action.detail.fatherID, type)
    jsEngine?.requestCallback(
      action.detail.judgeFunction,
      arrayOf(
        action.actionID,
        type,
        info,
        view?.getScore() ?: 0,
        starCount,
        judgeValue
      )
    ) { result, _ ->
      if (result == null) {
        actionEngine.finishAction(action)
        return@requestCallback
      }
      val path = String(action.jsonPath.toCharArray())
      addBatchRequest(
        MutiMatchGameWithDone.logTag,
        listOf("MATCH_DONE_REPLAY_FEEDBACK"),
        listOf(result),
        1.0,
        action.jsonPath,
        "match_done"
      ) { index, _ ->
        val scene = AppSession.getGson().fromJson(result, Scene::class.java)
        if (scene.timeline?.links != null) {
          val nodePath = "$path.detail.timeline.nodes[$index].actions[0]"
          val lesson = DrataViaLesson()
          scene.sceneIndex = "_MatchGame_" + scene.sceneIndex
          lesson.sceneList = arrayOf(scene).asList()
          lesson.sceneCount = 1
          judgeGame(actionEngine, action, lesson, scene.sceneIndex, nodePath)
        } else {
          actionEngine.finishAction(action)
        }
      }
    }
  }

  /**
   * With timeline links, plays the action's own timeline in a sub-engine and calls finish when
   * that engine ends; with none, finish is called immediately.
   */
  fun runAction(action: Action, finish: () -> Unit) {
    if (action.detail.timeline.links != null && !action.detail.timeline.links.isEmpty()) {
      val lesson = DrataViaLesson()
      val scene = Scene()
      scene.timeline = action.detail.timeline
      lesson.sceneList = listOf(scene)
      engineMap["$action.actionType"] = CourseEngine(action.actionType, lesson, object : CourseEngine.Listener {
        override fun onActionReady(actionEngine: TimelineNodeRunner, action: Action) {
          view?.onActionReady(actionEngine, action)
        }

        override fun onFinished() {
          finish()
        }

        override fun onProgress(progress: Int, sum: Int) {

        }
      }, action.jsonPath + ".detail").seekToScene(0)
      return
    }
    finish()
  }

  /**
   * Plays a one-scene lesson in a sub-engine stored under name, replacing any entry with that
   * name. Its actions go to the view, and when it ends finish runs before the calling action is
   * finished.
   */
  fun judgeGame(
    actionEngine: TimelineNodeRunner,
    action: Action,
    drataViaLesson: DrataViaLesson,
    name: String,
    jsonPath: String,
    finish: (() -> Unit)? = null
  ) {
    engineMap[name] = CourseEngine(name, drataViaLesson, object : CourseEngine.Listener {
      override fun onFinished() {
        finish?.invoke()
        actionEngine.finishAction(action)
      }

      override fun onProgress(progress: Int, sum: Int) {

      }

      override fun onActionReady(actionEngine: TimelineNodeRunner, action: Action) {
        view?.onActionReady(actionEngine, action)
      }
    }, "$jsonPath.detail").seekToScene(0)
  }

  /**
   * Judges a circle-game answer and passes finish on to judgeGame, so finish runs only when a
   * returned timeline ends; on a null result or one without links the action is finished and
   * finish is not called.
   */
  fun submitInfo(
    actionEngine: TimelineNodeRunner,
    action: Action,
    matchId: String,
    type: String,
    info: String,
    finish: () -> Unit,
    retryTimes: Int
  ) {
    reportAnswer(action, type, 0F, action.actionID, action.knowledge)
    reportGameResult(action.actionID, action.actionType, "", "", retryTimes, action.detail.fatherID, type)
    printIfEnabled(AppSession.isDebug(), "startNewCourseEngineForCircleGame 圈图js交互调用js判卷")
    jsEngine?.requestCallback(
      action.detail.judgeFunction,
      arrayOf(
        action.actionID,
        matchId,
        type,
        info,
        action.retryTimes,
        view?.getScore() ?: 0,
        starCount
      )
    ) { it, _ ->
      if (it == null) {
        actionEngine.finishAction(action)
        return@requestCallback
      }
      printIfEnabled(AppSession.isDebug(), "圈图结果：$it\n${action.jsonPath}\n==========")
      val path = String(action.jsonPath.toCharArray())
      addBatchRequest(
        "TAG_CircleGameView",
        listOf("CIRCLE_REPLAY_FEEDBACK"),
        listOf(it),
        0.0,
        path,
        "circle"
      ) { index, _ ->
        val scene = AppSession.getGson().fromJson(it, Scene::class.java)
        if (scene.timeline?.links != null) {
          val nodePath = "$path.detail.timeline.nodes[$index].actions[0]"
          val lesson = DrataViaLesson().apply {
            scene.sceneIndex = "_CircleGame_${scene.sceneIndex}"
            sceneList = arrayOf(scene).asList()
            sceneCount = 1
          }
          judgeGame(actionEngine, action, lesson, scene.sceneIndex, nodePath, finish)
          printIfEnabled(AppSession.isDebug(), "圈图结果执行")
        } else {
          printIfEnabled(AppSession.isDebug(), "圈图结果不执行")
          actionEngine.finishAction(action)
        }

      }
    }
  }

  /**
   * Word-choice and error-correction judging. runtimes is 1 when isMulti, else 0, so
   * reportGameResult adds 5 (first play) or 3 points for multi answers and 1 point otherwise.
   */
  fun playResource(
    actionEngine: TimelineNodeRunner,
    action: Action,
    matchId: String,
    type: String,
    info: String,
    isErrorCorrect: Boolean,
    isMulti: Boolean
  ) {
    reportAnswer(action, type, 0F, action.actionID, action.knowledge)
    reportGameResult(action.actionID, action.actionType, "", "", if (isMulti) 1 else 0, action.detail.fatherID, type)

    jsEngine?.requestCallback(
      action.detail.judgeFunction,
      arrayOf(
        action.actionID,
        matchId,
        type,
        info,
        action.retryTimes,
        view?.getScore() ?: 0,
        starCount
      )
    ) { it, _ ->
      if (it == null) {
        actionEngine.finishAction(action)
        return@requestCallback
      }
      val path = String(action.jsonPath.toCharArray())
      addBatchRequest(
        "WrongWordsTextView",
        listOf(if (isErrorCorrect) "ERRORCORRECTION_REPLAY_FEEDBACK" else "CHOOSEWORDS_REPLAY_FEEDBACK"),
        listOf(it),
        0.0,
        path,
        if (isErrorCorrect) "errorCorrection" else "chooseWords"
      ) { index, _ ->
        val scene = AppSession.getGson().fromJson(it, Scene::class.java)
        if (scene.timeline?.links != null) {
          val nodePath = "$path.detail.timeline.nodes[$index].actions[0]"
          val lesson = DrataViaLesson().apply {
            scene.sceneIndex = "_CircleGame_${scene.sceneIndex}"
            sceneList = arrayOf(scene).asList()
            sceneCount = 1
          }
          judgeGame(actionEngine, action, lesson, scene.sceneIndex, nodePath)
        } else {
          actionEngine.finishAction(action)
        }

      }
    }
  }

  /**
   * The file name is the lesson's sayNamePrefix, then the user's lower-cased English name, then
   * ".mp3".
   */
  fun playSayName() {
    val prefix = lesson?.run {
      courseInfo?.sayNamePrefix
    }
    val fullName = prefix + AppSession.getUser()?.eng_name?.toLowerCase() + ".mp3"
    AudioPlayer2.getInstance().playWithCache(fullName, false, null, null)
  }

  fun setReplayCount(replayCount: Int) {
    this.replayCount = replayCount
  }

  /**
   * status true sends "end", stops the view's situation timer and sends the one-based scene as
   * lastPage; false sends "begin" with lastPage 0. mute goes as 1 or 0. Skipped in review or once
   * the view is gone.
   */
  fun switchSceneReport(status: Boolean, mute: Boolean = false) {
    if (!isReview && view != null) {
      if (status) {
        view?.stopSituationTimer()
      }
      AppSettings.api.sendSituation2(
        courseId,
        view?.getScore() ?: 0,
        createTime / 1000L,
        "${Build.BRAND}-${Build.MODEL}",
        if (mute) 1 else 0,
        replayCount,
        view?.getStudySeconds() ?: 0,
        if (status) "end" else "begin",
        Build.VERSION.SDK_INT.toString(),
        startTime / 1000L,
        lastPage = if (status) sceneIndex + 1 else 0
      )
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .subscribe(
          {
          }, {
          })
    }
  }

  /**
   * Forces completion once the main engine is within the last two scenes: with 10 scenes, index 8
   * or 9 passes index > 7. Returns true only the first time; once finished is set, by this or
   * onFinished, it returns false. On success the resume cache is reset and a local broadcast is
   * sent.
   */
  fun isFinished(): Boolean {
    //试图结束
    if (lesson != null) {
      val index = courseEngine?.currentSceneIndex ?: 0
      // A lesson with no scene list counts as 10 scenes.
      val sum = lesson?.sceneList?.size ?: 10
      if (index > sum - 3 && !finished) {
        finished = true
        AppSettings.api
          .lessonFinish(courseId, view?.getScore() ?: 0, startTime / 1000, userTag ?: "", score)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe({
            com.orhanobut.logger.Logger.d("学习内容被迫学习完成，发送lessonfinish 返回：$it")
            view?.broadcastLocally(Intent("com.dratavia.abc.huawei.change.user"))
            PreferenceHelper.putString(cacheKey, "0|0|0|0")

          }, {
          })

        return true
      }
    }
    return false
  }

  fun onAnswerStart() {
    speechEngine?.markStartTime()
  }

  /**
   * Adds an action to the replay engine; with recording off nothing happens and the callback is
   * not invoked.
   */
  fun reportAnswer(key: String, subjectType: String, detail: String, weight: Double, callback: ((String?, Long) -> Unit)?) {
    speechEngine?.addAction(key, subjectType, detail, weight, callback)
  }

  fun reportJsonAnswer(jsonPath: String, key: String, subjectType: String, callback: ((String?, Long) -> Unit)?) {
    speechEngine?.commit(jsonPath, key, subjectType, callback)
  }

  /**
   * Rebuilds the main engine for the same lesson and seeks to the zero-based sceneIndex;
   * sub-engines are released first so none keeps running.
   */
  fun restartAt(sceneIndex: Int) {
    clearEngines()
    courseEngine?.release()
    courseEngine = lesson?.run { CourseEngine("course", this, this@CoursePresenter) }
    courseEngine?.seekToScene(sceneIndex)
  }

  fun clearEngines() {
    engineMap.values.forEach {
      it.release()
    }
    engineMap.clear()
  }

  fun getCachedIndex(): String? {
    return PreferenceHelper.getString(cacheKey)
  }

  fun setPreloaded(preloaded: Boolean) {
    this.preloaded = preloaded
  }

  fun isPreloaded(): Boolean {
    return preloaded
  }

  fun stopAudio() {
    AudioPlayer2.getInstance().stop()
  }

  /**
   * Judges one SpeechCallBackBean. For a final result the time since sendTime is stored as
   * judge_begin before the record is sent. finish always runs, with a null scene when the judge
   * returns null, and reportTip is true only for final results.
   */
  fun startEvaluate(
    actionEngine: TimelineNodeRunner,
    s: SpeechCallBackBean,
    action: Action,
    questionId: Int,
    subject: Int,
    finish: (scene: Scene?, result: String?, map: String?, problemResultList: List<AnswerHit>?, reportTip: Boolean, result2: String?) -> Unit
  ) {
    val map = AppSession.getGson().toJson(action.detail.answerDetail2)
    val callbackResult = s.result

    val isFinish = if (s.isFinish) 1 else 0

    val sendTime = s.sendTime
    val judgeNet = System.currentTimeMillis() - sendTime
    if (isFinish != 0) {
      s.judge_begin = judgeNet
    }

    // The judge receives the bean's judgeNet field, not the local judgeNet computed above.
    jsEngine?.requestCallback(
      action.detail.judgeFunction,
      arrayOf(action.detail.fatherID, callbackResult, map, action.detail.retryTimes, isFinish, questionId, subject, s.judgeNet)
    ) { result, cost ->
      val scene = result?.let { AppSession.getGson().fromJson(it, Scene::class.java) }
      if (scene != null) {
        sendSpeechRecord(
          s,
          (scene.resultInfo?.score ?: 0).toString(),
          action,
          cost,
          action.detail.retryTimes,
          sendTime,
          map,
          action.detail.isPhonics == "1",
          callbackResult
        )
      }
      finish(scene, callbackResult, map, null, isFinish != 0, result)
    }

  }

  /**
   * With recording enabled the batch goes to the replay engine, which calls finish later;
   * otherwise finish runs at once with "0" and 0, which callers use as node index 0. Once onStop
   * has cleared speechEngine, an enabled call does nothing and finish is not called.
   */
  fun addBatchRequest(
    tag: String,
    addKey: List<String>,
    addData: List<String>,
    weight: Double,
    actionPath: String,
    type: String,
    finish: (String?, Long) -> Unit
  ) {
    if (AppSettings.screenRecordEnabled)
      this.speechEngine?.addBatch(tag, addKey, addData, weight, actionPath, type, finish)
    else finish("0", 0)
  }

  /**
   * Same report as sendAsrRecord, filled from the bean: the finish flag is "1" or "0", the
   * recognized text is sent, and each timing is divided by 1000.
   */
  private fun sendSpeechRecord(
    bean: SpeechCallBackBean,
    score: String,
    action: Action,
    cost: Long,
    retryTimes: Int,
    sendTime: Long,
    answer: String,
    isPhonics: Boolean,
    asrText: String
  ) {
    // The body has no media type, and "=" is encoded as in sendAsrRecord.
    val request = RequestBody.create(null, URLEncoder.encode("result=" + bean.result, "utf-8"))
    val disposable = AppSettings.api
      .reportPbAnswer(
        action.actionID,
        answer,
        action.detail.judgeFunction,
        cost / 1000F,
        courseId,
        if (bean.isFinish) "1" else "0",
        retryTimes,
        score,
        "main_course",
        formatTime(sendTime).toString(),
        if (isPhonics) "judgePhone" else "judgeASR",
        AppSession.getDeviceType(),
        if (isPhonics) 0F else bean.wechatCost / 1000F,
        view?.getScore() ?: 0,
        starCount,
        if (isPhonics) bean.wechatCost / 1000F else 0F,
        bean.wx_session_id,
        bean.errorCode,
        asrText,
        bean.networkJudgeCost / 1000F,
        bean.requestID,
        bean.first_voice_recevied / 1000F,
        bean.ifly_eof / 1000F,
        bean.ifly_complated / 1000F,
        bean.dratavia_call_end / 1000F,
        bean.dratavia_completed / 1000F,
        bean.judge_begin / 1000F,
        bean.judge_completed / 1000F,
        bean.judge_net_begin / 1000F,
        bean.judge_net_completed / 1000F,
        bean.wechat_call_end / 1000F,
        bean.wechat_completed / 1000F,
        request
      )
      .subscribeOn(Schedulers.io())
      .subscribe({
      }, {
      })
    disposable.addTo(disposables)
  }

  /**
   * The first cached field is one-based progress, so "6|..." seeks to zero-based scene 5; with no
   * cache it uses 1, scene 0. The last web game is marked shown first so onProgress does not pause
   * for it again. After completion the cache gives -1, which switchScene ignores. startTime and
   * starCount are kept and no start is reported.
   */
  fun replayPrevious() {
    val index = getCachedIndex()?.split("|")?.get(0)?.toInt() ?: 1
    lesson?.otherInfo?.external_games
      ?.firstOrNull { it.sceneIndexAfter == lastGameScene }
      ?.hasShow = true
    switchScene(index - 1, startTime, starCount)
  }

  /**
   * isCurrentReady reads this flag, and onProgress passes it to showGame.
   */
  fun markCurrentReady() {
    lesson?.otherInfo?.external_games
      ?.firstOrNull { it.sceneIndexAfter == lastGameScene }
      ?.isReady = true
  }

  fun isCurrentReady(): Boolean {
    return lesson?.otherInfo?.external_games
      ?.firstOrNull { it.sceneIndexAfter == lastGameScene }
      ?.isReady ?: false
  }

  /**
   * Counts one play under an actionType-plus-id key; reportAnswer and reportGameResult read these
   * counts and onProgress clears them.
   */
  fun judgeGame(actionTypeActionId: String) {
    gamePlayCounts[actionTypeActionId] = (gamePlayCounts[actionTypeActionId] ?: 0) + 1
  }

  fun getLessonCount(key: String): Int {
    return gamePlayCounts[key] ?: 0
  }

  /**
   * Outside review, adds points by runtimes and play count: 1 or 3 give 5 on the first play and 3
   * after, 2 gives 2, 100 gives 0, anything else 1. A missing count counts as the first play, e.g.
   * runtimes 1 with count 2 adds 3. The key is actionType + actionId, without reportAnswer's
   * fatherID case.
   */
  fun reportGameResult(
    actionId: String,
    actionType: String,
    score: String,
    answer: String,
    runtimes: Int,
    actionFatherId: String,
    fbType: String
  ) {
    if (!isReview) {
      val times = gamePlayCounts[actionType + actionId] ?: 1
      val scoreAdd = when (runtimes) {
        1, 3 -> if (times == 1) 5 else 3
        100 -> 0
        2 -> 2
        else -> 1
      }

      // showStars receives the total before this increment together with the increment.
      view?.showStars(this.score, scoreAdd)
      this.score += scoreAdd

      // The score sent here is the string parameter, not the point total; the request times out
      // after 2 seconds, and medals show only on code 200.
      val disposable = AppSettings.api
        .sendEncourageRecord(
          courseId, startTime / 1000, actionId, actionType, score,
          sceneIndex, times, answer, scoreAdd, fbType
        )
        .subscribeOn(Schedulers.io())
        .timeout(2, TimeUnit.SECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          if (it.code == 200) {
            if (it.data?.medalInfos?.isNotEmpty() == true) {
              view?.showMedals(it.data?.medalInfos!!)
            }
          }
          AppSession.getGson().toJson(it).print("CourseEncourage")
        }, {
          it.localizedMessage.toString().print("CourseEncourage")
        })
      disposable.addTo(disposables)
    }
  }

  /**
   * Returns the lesson's isNoCamera flag, or false when no lesson is loaded.
   */
  fun hasLessonData(): Boolean {
    return lesson?.isNoCamera ?: false
  }

}
