/*
 * Parses a questionnaire response into a header (preface, code, name) and a list of questions,
 * each with its options and a list of answers the user picks. parseJsonData reads the completion
 * flag first and stops early when the questionnaire needs no answering, which leaves the header
 * null and the question list empty. Each Option keeps a reference to the Question that owns it.
 * The UI then records and clears choices through addAnswer and removeAnswer, and checks isAnswered
 * and containsAnswer.
 */
package cn.ixrira.data.json;

import com.gallenia.libs.network.data.JsonData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 答题列表信息
 */
public class QuestionnaireJson extends JsonData {
    private static final long serialVersionUID = 1483479133010737973L;
    /**
     * parseJsonData treats only the value 1 under this key as "not done yet"; any other integer
     * counts as done.
     */
    public static final String QUESTIONARY_IS_DONE = "IsQuest";
    public static final String PREFACE = "Preface";

    public static final String QUESTIONARY_CODE = "QuestionaryCode";
    public static final String QUESTIONARY_NAME = "QuestionaryName";
    public static final String QUESTIONS = "Htquesttopics";

    public static final String QUESTION_ID = "QuestionId";
    public static final String QUESTION_CAPTION = "Caption";
    public static final String QUESTION_OPTIONS = "Htquestoptions";

    public static final String QUESTION_TOPIC_TYPE = "QuesttopicType";
    public static final String QUESTION_TOPIC_CODE = "QuesttopicCode";

    public static final String OPTION_VALUE = "Optionvalue";
    public static final String OPTION_ID = "QuestOptionId";
    public static final String OPTION_CODE = "QuestOptionCode";
    public static final String OPTION_CHECKED = "checked";

    /**
     * These display labels are returned by getQuestionTypeDesc for topic types 1, 2 and 3.
     */
    public static final String QUESTION_TYPE_SINGLE = "单选题";
    public static final String QUESTION_TYPE_MULTIPLE = "多选题";
    public static final String QUESTION_TYPE_TEXT = "问答题";

    private boolean isDone;
    private String mPreface;

    public boolean isDone() {
        return isDone;
    }

    public String getPreface() {
        return mPreface;
    }

    public String getQuestionaryCode() {
        return mQuestionaryCode;
    }

    public String getQuestionaryName() {
        return mQuestionaryName;
    }

    public List<Question> getQuestions() {
        return mQuestions;
    }

    private String mQuestionaryCode;
    private String mQuestionaryName;

    /**
     * Fields are package-private and are set only by parseJsonData, so an Option is read-only to
     * other packages.
     */
    public class Option {
        String mId;
        String mOptionValue;
        String mQuestOptionCode;
        Question mQuestion;

        public String getId() {
            return mId;
        }

        public String getOptionValue() {
            return mOptionValue;
        }

        public String getQuestOptionCode() {
            return mQuestOptionCode;
        }

        public Question getQuestion() {
            return mQuestion;
        }
    }

    public class Question {
        String mId;
        String mCaption;
        String mQuestTopicCode;
        int mQuestTopicType;
        List<Option> mHtQuestOptions;
        List<String> mAnswers; //答案列表, 问答题最多保存一条

        public Question() {
            mHtQuestOptions = new ArrayList<Option>();
            mAnswers = new ArrayList<String>();
        }

        public String getId() {
            return mId;
        }

        public String getCaption() {
            return mCaption;
        }

        public String getQuestTopicCode() {
            return mQuestTopicCode;
        }

        public int getQuestTopicType() {
            return mQuestTopicType;
        }

        /**
         * Maps the type code to its label: 1 is single choice, 2 is multiple choice and 3 is text;
         * any other code returns null.
         */
        public String getQuestionTypeDesc() {
            String strType = null;
            switch (mQuestTopicType) {
                case 1:
                    strType = QUESTION_TYPE_SINGLE;
                    break;
                case 2:
                    strType = QUESTION_TYPE_MULTIPLE;
                    break;
                case 3:
                    strType = QUESTION_TYPE_TEXT;
                    break;
            }
            return strType;
        }

        public List<Option> getHtQuestOptions() {
            return mHtQuestOptions;
        }

        /**
         * Becomes true once at least one answer has been recorded.
         */
        public boolean isAnswered() {
            return !mAnswers.isEmpty();
        }

        /**
         * For non-text types the answers behave as a set, so adding "x" twice still leaves ["x"];
         * for type 3, adding "a" and then "b" leaves ["b"].
         */
        public void addAnswer(String answer) {
            if(mQuestTopicType == 3){//问答题最多就一条答案
                if(mAnswers.isEmpty()){
                    mAnswers.add(answer);
                }else{
                    mAnswers.set(0, answer);
                }
            }else if(!mAnswers.contains(answer)){
                mAnswers.add(answer);
            }
        }

        /**
         * Removes the first equal entry; nothing happens if the answer is absent.
         */
        public void removeAnswer(String answer) {
            mAnswers.remove(answer);
        }

        public boolean containsAnswer(String answer){
            return mAnswers.contains(answer);
        }

        /**
         * Returns the live list, so changes made through it bypass the single-answer and
         * no-duplicate rules of addAnswer.
         */
        public List<String> getAnswers() {
            return mAnswers;
        }
    }

    /**
     * Questions are appended in the order of the JSON array; the list stays empty when the
     * questionnaire is done or parsing fails before the first question.
     */
    private List<Question> mQuestions = new ArrayList<Question>();

    public QuestionnaireJson() {
    }

    @Override
    public void parseJsonData(String jsonString) {
        if (jsonString == null) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(jsonString);

            // Example: IsQuest 1 gives isDone false and parsing continues; IsQuest 0 gives isDone
            // true and the method returns at once.
            isDone = obj.getInt(QUESTIONARY_IS_DONE) != 1;

            if (isDone) {
                return;
            }

            // Each getString throws JSONException when its key is missing, which ends the parse;
            // questions added before the failure stay in mQuestions.
            mPreface = obj.getString(PREFACE);
            mQuestionaryCode = obj.getString(QUESTIONARY_CODE);
            mQuestionaryName = obj.getString(QUESTIONARY_NAME);

            JSONArray questionArr = obj.getJSONArray(QUESTIONS);
            int length = questionArr.length();
            for (int i = 0; i < length; i++) {
                JSONObject curQuestionOjb = questionArr.getJSONObject(i);

                Question question = new Question();
                question.mId = curQuestionOjb.getString(QUESTION_ID);
                question.mCaption = curQuestionOjb.getString(QUESTION_CAPTION);
                question.mQuestTopicCode = curQuestionOjb.getString(QUESTION_TOPIC_CODE);
                question.mQuestTopicType = curQuestionOjb.getInt(QUESTION_TOPIC_TYPE);

                JSONArray optionArr = curQuestionOjb.getJSONArray(QUESTION_OPTIONS);
                int optionCount = optionArr.length();
                for (int j = 0; j < optionCount; j++) {
                    JSONObject curOptionOjb = optionArr.getJSONObject(j);
                    Option option = new Option();
                    // Lets code that holds only an Option reach its Question, for example to
                    // record the chosen answer.
                    option.mQuestion = question;
                    option.mId = curOptionOjb.getString(OPTION_ID);
                    option.mOptionValue = curOptionOjb.getString(OPTION_VALUE);
                    option.mQuestOptionCode = curOptionOjb.getString(OPTION_CODE);


                    question.mHtQuestOptions.add(option);
                }

                mQuestions.add(question);
            }


        } catch (JSONException e) {
            // A missing key or a wrong value type stops parsing at that point and is only logged;
            // fields assigned earlier keep their values.
            e.printStackTrace();
        }
    }

}
