/*
 * Holds the app's process-wide state as mutable statics: login and account details, the access
 * token, coin count, private highscore race pins and the server endpoints. Other code reads and
 * writes these fields directly, and Helper loads and saves some of them through shared
 * preferences. Every endpoint string is base_url joined with a path, and each is computed once,
 * when the class is first loaded.
 */
package opg360.de.kickquiz.common;

import java.util.ArrayList;

public class Common {
	
	public static boolean login = false;	
	
	public static String adminEmail = "admin@mail.example";
	public static String adminPassword = "ADMIN_PASSWORD";
	/**
	 * Starts empty, and nothing in this class fills it.
	 */
	public static String adminAccessToken = "";	
	
	public static String userEmail = "";
	public static String userPassword = "";
	public static String userName = "";
	public static int coins = 0;
	public static String user_image = "";
	public static String login_expire_date = "";
	
	/**
	 * Helper saves and restores this value under the preference key "bearer".
	 */
	public static String accessToken = "";
	
	public static String basicURL = "";
	
	public static boolean isActive = true;
	
	// highscore race
	public static String pin = "";
	/**
	 * Each entry is one race pin. Helper stores the list as a single string joined by ':', for
	 * example "12:34", and pin holds that joined string after loading.
	 */
	public static ArrayList<String> privateHighRaces = new ArrayList<String>();
	
	// base url
	public static String base_url = System.getProperty("kickquiz.base_url", "https://api.service.example/_v2/");
	
	// Account
    public static String url_reset_password = base_url + "Account/ResetPassword";
    /**
     * Like every URL below, this is fixed at class load time, and assigning a new base_url
     * afterwards does not change it, so any kickquiz.base_url system property must be set before
     * Common is first used. Static fields initialize in textual order, so base_url must stay
     * declared above these fields. If it were moved below them, it would still be null here and
     * this URL would read "nullAccount/ChangeEMail".
     */
    public static String url_change_email = base_url + "Account/ChangeEMail";
    public static String url_change_password = base_url + "Account/ChangePassword";
    public static String url_send_feedback = base_url + "Account/SendFeedback";
    public static String url_get_favourite_team = base_url + "Account/GetPlayerFavouriteTeam";
	public static String url_register = base_url + "Account/RegisterPlayer";
	public static String url_register_facebook = base_url + "Account/RegisterPlayerFacebook";
	public static String url_get_player_details = base_url + "Account/GetPlayerDetails2";
	public static String url_change_player_picture = base_url + "Account/changeplayerpicture";
	public static String url_get_teams_of_countries = base_url + "Account/GetTeamsOfCountries";
	public static String url_change_player_details = base_url + "Account/ChangePlayerDetails";
	public static String url_set_notification_id_google = base_url + "Account/SetNotificationDeviceRegistrationGoogle";
	
	// Coins
	public static String url_add_coins = base_url + "Account/AddCoins";
	public static String url_set_premium = base_url + "Account/SetPremium";
	
	// Users
	public static String url_search_user = base_url + "Quiz/SearchPlayers2";
	public static String url_add_user = base_url + "Quiz/AddFriend";
	public static String url_remove_user = base_url + "Quiz/RemoveFriend";
	
	public static String url_quiz_summary = base_url + "Quiz/Summary";
	
	// Reset Unread Items to 0
	public static String url_quiz_reset_unread_finished_quizzes = base_url + "Quiz/ResetUnreadFinishedQuizzes";
	
	/**
	 * Open, waiting and finished quizzes each have a list URL and a separate count URL.
	 */
	public static String url_open_quizzes = base_url + "Quiz/GetOpenQuizzes2";
	public static String url_count_open_quizzes = base_url + "Quiz/GetOpenQuizzesCount";
	public static String url_waiting_quizzes = base_url + "Quiz/GetWaitingQuizzes2";
	public static String url_count_waiting_quizzes = base_url + "Quiz/GetWaitingQuizzesCount";
	public static String url_finished_quizzes = base_url + "Quiz/GetFinishedExpiredCancelledQuizzes2";
	public static String url_get_quiz_counts = base_url + "Quiz/GetQuizCounts";
	public static String url_count_finished_quizzes = base_url + "Quiz/GetFinishedQuizzesCount"; 
	/**
	 * Quiz starts use three paths: StartQuiz here, StartFanQuizRandomOpponent just below and
	 * StartQuizRandomOpponent under Social.
	 */
	public static String url_start_quiz_username = base_url + "Quiz/StartQuiz";
	public static String url_cancel_quiz = base_url + "Quiz/CancelQuiz";	
	public static String url_start_quiz_club_id = base_url + "Quiz/StartFanQuizRandomOpponent";	
	
	// Resume Quiz
	public static String url_resume_quiz = base_url + "Quiz/GetQuizQuestions";
	
	// Friends
	public static String url_get_friends = base_url + "Quiz/GetFriends2";
	
	public static String url_set_quiz_results = base_url + "Quiz/SetQuizResults";	
	public static String url_get_quiz_results = base_url + "Quiz/GetQuizResults2";	
		
	// Ad click
	public static String url_ad_clicked = base_url + "Ad/Clicked";
	
	// Social
	public static String url_start_quiz_random = base_url + "Quiz/StartQuizRandomOpponent";
	public static String url_share_email = base_url + "Quiz/InviteFriendByEmail";
	
	// Statistics
	public static String url_stats_personal = base_url + "Stats/MyPersonalStats";
	public static String url_stats_user = base_url + "Stats/PlayerPersonalStats";

	/**
	 * Highscores come in three rankings, each in a global, friends and favourite-team set, nine
	 * URLs in all; the _friends and _favteam suffixes pick the set.
	 */
	public static String url_stats_highscores_by_won_quizzes = base_url + "Stats/GetHighscoresByPctWonQuizzes";
	public static String url_stats_highscores_by_correct_answers = base_url + "Stats/GetHighscoresByPctCorrectQuestions";		
	public static String url_stats_highscores_by_avg_points = base_url + "Stats/GetHighscoresByAvgPoints";
	
	public static String url_stats_highscores_by_won_quizzes_friends = base_url + "Stats/GetFriendsHighscoresByPctWonQuizzes";
	public static String url_stats_highscores_by_correct_answers_friends = base_url + "Stats/GetFriendsHighscoresByPctCorrectQuestions";		
	public static String url_stats_highscores_by_avg_points_friends = base_url + "Stats/GetFriendsHighscoresByAvgPoints";
	
	public static String url_stats_highscores_by_won_quizzes_favteam = base_url + "Stats/GetFavTeamsHighscoresByPctWonQuizzes";
	public static String url_stats_highscores_by_correct_answers_favteam = base_url + "Stats/GetFavTeamsHighscoresByPctCorrectQuestions";		
	public static String url_stats_highscores_by_avg_points_favteam = base_url + "Stats/GetFavTeamsHighscoresByAvgPoints";
	
	// Score race
	public static String url_get_high_race_overview = base_url + "HiRace/Overview";
	/**
	 * The status, question, answer, points and cancel URLs all sit under the HiRace/ path, apart
	 * from the quiz endpoints.
	 */
	public static String url_get_high_race_status = base_url + "HiRace/Status";
	public static String url_get_high_scores = base_url + "HiRace/Highscores";
	public static String url_get_next_question_high_race = base_url + "HiRace/GetNextQuestionForced";
	public static String url_set_question_received_high_race = base_url + "HiRace/SetQuestionReceived";
	public static String url_check_answer_high_race = base_url + "HiRace/CheckAnswer";
	public static String url_save_points_high_race = base_url + "HiRace/SavePoints";
	public static String url_cancel_high_race = base_url + "HiRace/Cancel";
	
	// Chat
	public static String url_get_chat_overview = base_url + "ChatOverview2";
	/**
	 * Unlike the other groups, the chat and unread-count paths sit directly under base_url with no
	 * controller prefix. url_get_chat_partner is the bare "Chat" path, which url_send_message
	 * extends with "/Send".
	 */
	public static String url_get_chat_partner = base_url + "Chat";
	public static String url_send_message = base_url + "Chat/Send";
	public static String url_get_messages_count = base_url + "UnreadMessagesCount";
		
	// Get Access Token
	public static String url_get_token = base_url + "token";
	
	// Get Random Question
	public static String url_get_random_question = base_url + "FreeTextQuestion/GetRandom";
	
}
