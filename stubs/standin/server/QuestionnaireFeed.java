package standin.server;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN feed of the risk questionnaire (UrlConstant.URL_QUESTIONNAIRE_REQUEST,
 * /api/Questionary?code=&DeviceId=, and URL_QUESTIONNAIRE_SUBMIT, a POST of the form field
 * questJson to /api/questionary/SubmitQuestionary). The request is answered with the questions of
 * content/questionnaire.txt as cn.ixrira.data.json.QuestionnaireJson reads them (IsQuest 1,
 * Htquesttopics with their Htquestoptions), or, for a device that has handed it in, with IsQuest 0
 * and the Score and Level it got. A hand-in is scored from the points of the options chosen and
 * graded by content/questionnaire_levels.txt: State 1 with Score and Level; State 2 for a device
 * that has handed it in before; State 0 when a question is unanswered, a single choice has other
 * than one option, or an option is not the question's. Hand-ins are kept for the server's life.
 */
public class QuestionnaireFeed implements ContentHandler.Feed {

	private static final String CODE = "FXCP01";
	private static final String NAME = "投资者风险承受能力评估问卷";

	private final File file;
	private final File levels;
	/** device id -> score of its hand-in */
	private final Map<String, Integer> scores = new HashMap<String, Integer>();

	public QuestionnaireFeed(File dir) {
		file = new File(dir, "questionnaire.txt");
		levels = new File(dir, "questionnaire_levels.txt");
	}

	@Override
	public ContentHandler.Answer answer(ContentHandler.Request req) throws Exception {
		if (req.path.toLowerCase().endsWith("/submitquestionary")) {
			return req.param("questJson") == null ? null : ContentHandler.Answer.json(submit(new JSONObject(req.param("questJson"))));
		}
		String code = req.param("code");
		if (code != null && code.length() > 0 && !code.equals(CODE)) {
			return null;
		}
		Integer score;
		synchronized (scores) {
			score = scores.get(String.valueOf(req.param("DeviceId")));
		}
		if (score != null) {
			return ContentHandler.Answer.json(new JSONObject().put("IsQuest", 0).put("Score", score).put("Level", level(score)));
		}
		JSONArray topics = new JSONArray();
		for (Map.Entry<String, List<Map<String, String>>> q : questions().entrySet()) {
			Map<String, String> first = q.getValue().get(0);
			JSONArray options = new JSONArray();
			for (Map<String, String> row : q.getValue()) {
				if (row.get("OptionId").length() > 0) {
					options.put(new JSONObject().put("QuestOptionId", row.get("OptionId"))
							.put("QuestOptionCode", row.get("OptionCode")).put("Optionvalue", row.get("OptionText")));
				}
			}
			topics.put(new JSONObject().put("QuestionId", q.getKey()).put("Caption", first.get("Caption"))
					.put("QuesttopicCode", q.getKey()).put("QuesttopicType", Integer.parseInt(first.get("Type")))
					.put("Htquestoptions", options));
		}
		return ContentHandler.Answer.json(new JSONObject().put("IsQuest", 1).put("Preface", "请如实回答以下问题，我们将据此评估您的风险承受能力。")
				.put("QuestionaryCode", CODE).put("QuestionaryName", NAME).put("Htquesttopics", topics));
	}

	/** Scores one hand-in (DeviceId, Questions: QuestionId, QuestionAnswer). */
	private JSONObject submit(JSONObject hand) throws Exception {
		String device = hand.optString("DeviceId");
		Map<String, JSONArray> answers = new HashMap<String, JSONArray>();
		JSONArray given = hand.getJSONArray("Questions");
		for (int i = 0; i < given.length(); i++) {
			answers.put(given.getJSONObject(i).getString("QuestionId"), given.getJSONObject(i).getJSONArray("QuestionAnswer"));
		}
		int score = 0;
		for (Map.Entry<String, List<Map<String, String>>> q : questions().entrySet()) {
			JSONArray chosen = answers.get(q.getKey());
			String type = q.getValue().get(0).get("Type");
			if (chosen == null || chosen.length() == 0 || type.equals("1") && chosen.length() != 1) {
				return new JSONObject().put("State", 0);
			}
			if (type.equals("3")) {
				continue;
			}
			Set<String> distinct = new HashSet<String>();
			for (int i = 0; i < chosen.length(); i++) {
				Map<String, String> option = null;
				for (Map<String, String> row : q.getValue()) {
					if (row.get("OptionId").equals(chosen.getString(i))) {
						option = row;
					}
				}
				if (option == null) {
					return new JSONObject().put("State", 0);
				}
				if (distinct.add(chosen.getString(i))) {
					score += Integer.parseInt(option.get("Score"));
				}
			}
		}
		synchronized (scores) {
			if (scores.containsKey(device)) {
				return new JSONObject().put("State", 2);
			}
			scores.put(device, score);
		}
		StandInServer.log("questionnaire of " + device + ": " + score + " " + level(score));
		return new JSONObject().put("State", 1).put("Score", score).put("Level", level(score));
	}

	/** The questions of the file in order, each with its rows (the first names type and caption). */
	private Map<String, List<Map<String, String>>> questions() throws Exception {
		Map<String, List<Map<String, String>>> questions = new LinkedHashMap<String, List<Map<String, String>>>();
		for (Map<String, String> row : ContentHandler.table(file)) {
			List<Map<String, String>> rows = questions.get(row.get("Question"));
			if (rows == null) {
				rows = new ArrayList<Map<String, String>>();
				questions.put(row.get("Question"), rows);
			}
			rows.add(row);
		}
		return questions;
	}

	private String level(int score) throws Exception {
		String level = "";
		int best = Integer.MIN_VALUE;
		for (Map<String, String> row : ContentHandler.table(levels)) {
			int min = Integer.parseInt(row.get("MinScore"));
			if (min <= score && min > best) {
				best = min;
				level = row.get("Level");
			}
		}
		return level;
	}
}
