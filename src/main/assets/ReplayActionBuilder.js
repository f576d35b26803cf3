// Builds the replay copy of the scene being played (ReplayEngine runs it on its own thread).
// Actions the room records while the child answers are kept per tag (add); commit makes them the
// timeline of the interaction action at jsonPath and turns that action into its replay type.
var scene = null;
var recorded = {};
var replayTypes = {
    asr: "ASRAndJudgeReplayAction_",
    match: "MatchReplayAction_",
    audioMatch: "AudioMutiMatchReplayAction_",
    match_done: "MatchWithDoneReplayAction_",
    purble: "PurbleReplayAction_",
    letter: "LetterReplayAction_",
    circle: "CircleReplayAction_",
    errorCorrection: "ChooseWrongWordsReplayAction_",
    chooseWords: "ChooseRightWordsReplayAction_"
};

function setScene(json) {
    scene = JSON.parse(json);
    recorded = {};
}

function cleanScene() {
    scene = null;
    recorded = {};
}

function getScene() {
    return JSON.stringify(scene);
}

// Returns the action's node index in the timeline commit builds for the tag.
function add(tag, type, time, detail) {
    var list = recorded[tag] || (recorded[tag] = []);
    var parsed = null;
    try { parsed = JSON.parse(detail); } catch (e) { }
    parsed = parsed || {};
    // The replay runs each recorded action's own timeline after it (RoomActivity.submitAction).
    parsed.timeline = parsed.timeline || { links: [], nodes: [] };
    list.push({ actionID: tag + "_" + list.length, objectID: "Course_", actionType: type, offsetTime: time,
        detail: parsed, knowledge: [] });
    return list.length - 1;
}

// jsonPath is relative to the scene, e.g. ".timeline.nodes[1].actions[0].detail.timeline.nodes[0].actions[0]".
function commit(jsonPath, tag, type) {
    var list = recorded[tag] || [];
    delete recorded[tag];
    var action = scene;
    var parts = String(jsonPath).match(/[^.\[\]]+/g) || [];
    for (var i = 0; i < parts.length && action; i++) action = action[parts[i]];
    if (!action || !list.length) return;
    var nodes = [], links = [], source = "0", last = 0;
    for (var n = 0; n < list.length; n++) {
        var time = Math.max(list[n].offsetTime || 0, last);
        nodes.push({ actionsID: "r" + n, actions: [list[n]] });
        links.push({ source: source, target: "r" + n, delay: String(Math.round((time - last) * 1000)) });
        source = "r" + n;
        last = time;
    }
    if (replayTypes[type]) action.actionType = replayTypes[type];
    action.detail = action.detail || {};
    action.detail.timeline = { links: links, nodes: nodes };
}
