/*
 * Holds one answered question: its qqid, the quiz and round it belongs to, the answer data as
 * text, a correctness value, the time in milliseconds and the points. After construction, each
 * field equals its constructor argument.
 */
package opg360.de.kickquiz.object;

public class QuizResult {
    public int qqid;
    public int quizID;
    public int points;

    public String answerData;
    public int answerCorrectness;
    public int timeMS;
    public int roundNumber;

    public QuizResult(int qqid, String answerData, int answerCorrectness, int timeMS, int roundNumber, int quizID, int points){
        this.qqid = 0;
        this.answerData = "";
        this.answerCorrectness = 0;
        this.timeMS = -1;

        this.qqid = qqid;
        this.answerData = answerData;
        this.answerCorrectness = answerCorrectness;
        this.timeMS = timeMS;
        this.roundNumber = roundNumber;
        this.quizID = quizID;
        this.points = points;
    }
}
