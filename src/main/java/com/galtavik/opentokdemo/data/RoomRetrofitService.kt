package com.galtavik.opentokdemo.data

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/*
 * RoomRetrofit service from which fetching all the required information.
 */
interface RoomRetrofitService {

    /**
     * Get the room info for the given room name.
     */
    @GET("room/{roomName}/info")
    suspend fun getInfo(
        @Path("roomName") roomName: String, @Query(value = "userName") userName: String
    ): GetRoomInfoResponse

    /**
     * Perform the given archive operation for the given room.
     */
    @FormUrlEncoded
    @POST("room/{roomName}/archive")
    suspend fun performArchive(
            @Path("roomName") roomName: String, @Field("userName") userName: String,
            @Field("operation") operation: String): ArchiveInfoResponse
}
