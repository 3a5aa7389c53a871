package com.selterix.sdk;

// Client -> Selterix Server 명령어
enum SelterixServerCommand {
	/**
	 * Fallback returned by getCommand when no name matches. It shares type 0 with the tracker
	 * commands.
	 */
	None(0),
	
	// Tracker Server Command
	GetUserMessageGroupList(0),			// 친구게임 초대 메시지 정보 목록(채팅방 목록)
	GetUserMessageList(0),				// 특정 친구게임 초대 메시지 정보 목록 및 읽지 않은 메시지 정보 목록
	SendMessage(0),						// 친구게임 초대 메시지 전송
	GetUserMessagePrevList(0),			// 특정 친구게임 초대 메시지의 읽지 않은 이전 메시지 정보 목록
	
	// Game Server Command
	GetGamePlayPoint(1),				// 친구게임 참여 포인트 조회
	UpdGameUserNotiId(1),				// 푸시 알림 수신 디바이스 아이디 정보 업데이트
	SendGameUserNoti(1),				// 친구게임 초대 및 게임 알림 보내기
	AddGameReview(1),					// 게임평 등록
	AttendEvent(1),						// 출석 체크 이벤트 회차 별 중복 방지를 위해 사용
	UpdGameUserNickName(1),				// 게임 복귀 프로세스를 위해 닉네임 업데이트
	Purchase(1),						// 유저가 캐쉬 아이템 구매진행 시 사용
	GetGameUserNotiInfo(1),				// 푸시 알림 수신한 게임 사용자 정보 보기
	UpdGameUserNotiRcvYn(1),			// 푸시 알림 수신 여부 업데이트
	GetInviteCount(1),					// 초대/요청 수
	GetGameUserNotiList(1),				// 푸시 알림 수신한 게임 사용자 정보
	DelGameUserNotiList(1),				// 푸시 알림 수신한 게임 사용자 삭제
	
	// GDK Server Command
	GetGameInfo(2),						// 게임 정보 확인
	GetGameCashItemList(2),             // 캐쉬아이템 리스트 조회
	
	// SDK Server Command
	AddUserInfo(3),						// 유저 UDID 저장
	UpdUserNickName(3),					// 사용자 별명 저장하기(닉네임)
	ChkUserAuthTypeInfo(3),				// 사용자 인증용 정보체크
	AddSNSUserInfo(3),					// 회원가입(SNS)
	ChkUserAuth(3),						// 회원 인증 체크
	UserLogin(3),						// 회원 로그인
	GetUserAuthOtp(3),					// 인증번호 요청하기
	ChkUserAuthOtp(3),					// 회원 변경용 인증번호 인증하기
	GetUserInfo(3),						// 사용자 정보 보기
	UpdUserTalk(3),						// 사용자 수신동의 설정하기
	AddUserContact(3),					// 사용자 연락처 목록 추가하기
	GetUserFriend(3),					// 친구 신청 목록보기
	UpdUserFriend(3),					// 친구 신청 수락,거절하기
	FindSelterixUser(3),					// 모블로 회원 중 사용자 찾기
	AddUserFriend(3),					// 친구 신청하기
	
	GetLoginOtp(3),					    // 로그인 인증 번호 요청
	GetJoinOtp(3),					    // 회원가입 인증 번호 요청
	CheckLoginOtp(3),					// 로그인 번호 인증
	CheckJoinOtp(3),					// 회원가입 번호 인증 
	
	// CLIENT Custom Command
	Initialize(4),						// SDK초기화
	InitializeCheck(4),					// SDK초기화확인
	Login(4),							// 로그인
	Logout(4),							// 로그아웃
	ShowSelterix(4),						// 모블로 첫번째 화면 보기
	ShowExitDialog(4),					// 모블로 종료 창 보기
	ShowEventView(4),					// 모블로 이벤트 화면 보기
	ShowInviteEvent(4),					// 모블로 이벤트 초대 이벤트 화면 보기
	ShowWebView(4),						// 모블로 웹뷰 화면 보기
	InviteFriend(4),					// 친구 초대 하기
	ShowGameBanner(4),					// 인게임 베너페이지 노출
	GetGameUserFriend(4),				// 게임을 플레이Page 노출
	ShowReview(4),						// 리뷰 요청 페이지 노출
	GetInviteEventInfo(4),				// 초대 이벤트 설정값 조회
	GetGameBannerList(4),				// 인게임 베너 목록 가져오기
	ShowSimpleEvent(4),					// 이벤트 간단히 보기
	RestartApp(4),						// 앱 재시작하기
	SetGameEnvironment(4),				// 게임 환경 업데이트하기
	CheckGameStatus(4),					// 게임 상태 확인하기
	InitSDK(4),							// SDK를 초기화한다.
	SetNetworkListener(4),				// Notification Center에 리스너를 설정한다.
	SetReceiveNoti(4),					// 푸쉬 수신 설정한다.
	AddCoupon(4),						// 쿠폰을 등록한다.
	GetGameReview(4),					// 게임 리뷰 정보 조회
	RegistLocalNotification(4),			// 로컬 노티를 등록한다.
	AddReward(4),						// 체크 보상을 모블로서버에 전달한다.(통계요청)
	ShowNotiList(4),				    // 알림 목록 보기
	/**
	 * This is the only command with type 5, so code that branches on getType must handle 5 on its
	 * own.
	 */
	GetGameEnvironment(5),				// 해당게임의 캐쉬값,포인트값
	
	/**
	 * Type 6 groups the purchase-log commands.
	 */
	AddPurchaseProcessLog(6),				// 구매 log 시작 [poc]
	UpdPurchaseProcessLogCancel(6),			// 구매 log 상태 업데이트(취소) [poc]
	AddPurchaseProcessErrorLog(6),			// 구매 log 상태 업데이트(실패) [poc]
	AddPurchaseErrorLog(6),					// 구매 [poc]
	AddPurchaseReceiptLog(6),				// 구매 log 확인 영수증 로그 추가 [poc]
	UpdPurchaseProcessLogFinish(6);			// 구매 log 상태 업데이트(성공) [poc]
    
    /**
     * The group number passed to the constructor. It never changes after construction.
     */
    private final int mType;

    SelterixServerCommand(int nType) {
    	this.mType = nType;
    }
    
    /**
     * Looks up a command by its exact constant name, case-sensitive, using the name toString
     * gives. An unknown name returns None instead of throwing. A null sTarget throws
     * NullPointerException.
     */
    public static SelterixServerCommand getCommand(String sTarget) {
    	for (SelterixServerCommand cmd : SelterixServerCommand.values()) {
	   		if (sTarget.equals(cmd.toString())) {
	   			return cmd;
	   		}
	   	}
    	
    	return SelterixServerCommand.None;
    }
    
    /**
     * Static accessor for the group number. A null cmd throws NullPointerException.
     */
    public static int getType(SelterixServerCommand cmd) {
    	return cmd.mType;
    }
}
