package network.handsoff.phone.calls

interface Transport {
    // Sends the request to baseUrl and returns the response.
    fun send(baseUrl: String, request: HttpRequest): HttpResponse?
}
