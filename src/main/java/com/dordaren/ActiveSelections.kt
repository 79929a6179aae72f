package com.dordaren

// 활동 중인 선택 구성 요소/클래스 정의
internal class ActiveSelections(
  val activeSelection: PersistedSelection?,
  val stableSelection: PersistedSelection?,
)
