package com.dordaren

// 경로별 아티팩트 파일을 해석하는 인터페이스
internal interface ArtifactFileResolver {
  // 경로 목록을 해석된 아티팩트 파일 맵으로 변환
  suspend fun resolve(paths: List<String>): Map<String, ResolvedArtifactFile>

  /**
   * A path list longer than 100 needs more than one request.
   */
  companion object {
    // 한 번의 요청에 담을 아티팩트 파일 수 제한
    const val ARTIFACT_FILES_REQUEST_LIMIT = 100
  }
}
